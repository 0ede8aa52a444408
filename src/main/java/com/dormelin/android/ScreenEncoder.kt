/*
 * Turns a MediaProjection into H.264 frames. start tries encoder plans from EncoderPlans until one
 * configures and starts, then points a VirtualDisplay at that codec's input surface, either
 * directly or through an ImageRelay. The codec callbacks run on handler, copy each output buffer
 * into H264.AccessUnits, and pass completed frames to onFrame. An epoch counter ties every
 * callback to the codec session that created it. pause bumps the counter and tears down the codec,
 * surface and relay but keeps the display, and close also releases the display. When a headroom
 * probe is supplied, RateGovernor and BurstBoost retune the bitrate per output frame.
 */
package com.dormelin.android

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer

/**
 * maximumLongEdge and maximumPixels only bound the plans EncoderPlans offers. A null headroom
 * turns off rate control and also clears any governor or boost state at the next start.
 */
internal class ScreenEncoder(
    private val projection: MediaProjection,
    private val handler: Handler,
    private val densityDpi: Int,
    private val onFrame: (EncodedFrame) -> Unit,
    private val onError: (String) -> Unit,
    requestedPath: CapturePath = CapturePath.DIRECT,
    private val maximumLongEdge: Int = 1_920,
    private val maximumPixels: Long = Long.MAX_VALUE,
    private val headroom: (() -> Boolean)? = null,
) {
    private var codec: MediaCodec? = null
    private var surface: Surface? = null
    private var display: VirtualDisplay? = null
    private var relay: ImageRelay? = null
    private var width = 0
    private var height = 0
    private var settings: CaptureSettings? = null
    /**
     * Incremented for each plan attempt and each pause. Callbacks capture the value current when
     * they were created and do nothing once it has moved on.
     */
    private var epoch = 0L
    private val path = ApiCompat.capturePath(requestedPath)
    /**
     * Last emitted timestamp in ms on the continuous timeline, or -1 before any frame. It survives
     * pause, so timestamps keep rising across sessions.
     */
    private var lastPts = -1L
    private var ptsOffset = 0L
    /**
     * -1 marks that the current codec session has not produced a frame yet. pause resets it so the
     * next session recomputes ptsOffset.
     */
    private var lastCodecPts = -1L
    private var governor: RateGovernor? = null
    /**
     * Records the capture settings and plan bitrate the governor was built for. A governor is
     * reused only while both match.
     */
    private var governorKey: Pair<CaptureSettings, Int>? = null
    private var boost: BurstBoost? = null

    fun start(capture: CaptureSettings, requestedWidth: Int, requestedHeight: Int) {
        if (requestedWidth <= 0 || requestedHeight <= 0) {
            onError("无法读取录屏尺寸，请重新授权录屏")
            return
        }
        // Same size and settings on a running codec only needs a fresh keyframe, not a rebuild.
        if (codec != null && this.width == requestedWidth && this.height == requestedHeight && this.settings == capture) {
            requestKeyframe()
            return
        }
        // Tears down the previous session first, which also bumps epoch so its late callbacks are
        // ignored.
        pause()
        this.width = requestedWidth
        this.height = requestedHeight
        this.settings = capture

        // If enumeration fails, the list is empty, the loop is skipped, and the no-plan error
        // below is reported.
        val candidates = try {
            EncoderPlans.candidates(width, height, capture, maximumLongEdge, maximumPixels)
        } catch (error: Exception) {
            captureFailure("enumerate", "", error)
            emptyList()
        }

        // Stays non-null after the loop only when some plan reached break, because each failure
        // resets it.
        var active: EncoderPlan? = null
        for (plan in candidates) {
            active = plan
            val generation = ++epoch
            val accessUnits = H264.AccessUnits()
            var stage = "createCodec"
            try {
                // Stored in codec immediately so that a failure at any later stage lets pause
                // release this partly set up codec.
                val next = MediaCodec.createByCodecName(plan.name).also { codec = it }
                val format = plan.format(capture)
                // The image relay path drops the encoder FPS cap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    path == CapturePath.IMAGE_READER
                ) {
                    format.removeKey(MediaFormat.KEY_MAX_FPS_TO_ENCODER)
                }
                next.setCallback(object : MediaCodec.Callback() {
                    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) = Unit

                    override fun onOutputBufferAvailable(
                        codec: MediaCodec,
                        index: Int,
                        info: MediaCodec.BufferInfo,
                    ) {
                        if (generation != epoch) return
                        try {
                            if (info.size > 0) {
                                // A missing buffer returns early, but the finally block still
                                // releases the index.
                                val buffer = codec.getOutputBuffer(index)?.apply {
                                    position(info.offset)
                                    limit(info.offset + info.size)
                                } ?: return
                                val bytes = copy(buffer)
                                // Codec-config buffers carry parameter sets rather than picture
                                // data, so they only prime accessUnits.
                                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                                    accessUnits.configure(bytes)
                                } else {
                                    val now = System.nanoTime() / 1_000_000L
                                    // Rate control runs only when a headroom probe is supplied.
                                    headroom?.let { headroomNow ->
                                        governor?.onFrame(now, info.size, boost?.boosting == true)?.also { bitrate ->
                                            boost?.setBase(bitrate)
                                            applyBitrate(codec, plan.name, bitrate)
                                        }
                                        boost?.onFrame(
                                            now,
                                            info.size,
                                            info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0,
                                            headroomNow(),
                                        )?.also { action -> applyBoost(codec, plan.name, action) }
                                    }
                                    val ptsMs = info.presentationTimeUs / 1_000L
                                    if (lastCodecPts < 0) {
                                        // MediaCodec PTS is per encoder session. Continue
                                        // the media timeline without restarting at zero.
                                        ptsOffset = maxOf(0L, lastPts + 1L - ptsMs)
                                    }
                                    lastCodecPts = ptsMs
                                    val pts = ptsOffset + ptsMs
                                    // Never emit a timestamp from the past into the
                                    // media timeline.
                                    if (pts <= lastPts) return
                                    lastPts = pts
                                    // Treats the raw codec pts as a System.nanoTime reading in ms,
                                    // so wall time minus this age estimates when the frame was
                                    // captured. A negative age is clamped to zero.
                                    val elapsed =
                                        (System.nanoTime() / 1_000_000L - ptsMs).coerceAtLeast(0L)
                                    // Only completed frames, the non-null results, reach onFrame.
                                    accessUnits.frame(
                                        bytes,
                                        pts,
                                        System.currentTimeMillis() - elapsed,
                                        plan.size.width,
                                        plan.size.height,
                                    )?.let(onFrame)
                                }
                            }
                        } catch (error: Exception) {
                            captureFailure("outputBuffer", plan.name, error)
                            onError("录屏编码数据无效，请重新开始录屏")
                        } finally {
                            // A stale session's codec may already be released by pause, so only
                            // the current session returns its buffers.
                            if (generation == epoch) runCatching { codec.releaseOutputBuffer(index, false) }
                        }
                    }

                    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                        if (generation != epoch) return
                        try {
                            // For AVC, MediaCodec delivers the SPS and PPS in these two keys. A
                            // missing key is skipped.
                            for (name in listOf("csd-0", "csd-1")) {
                                format.getByteBuffer(name)?.let { accessUnits.configure(copy(it)) }
                            }
                        } catch (error: Exception) {
                            captureFailure("parameterSets", plan.name, error)
                            onError("编码器参数集无效")
                        }
                    }

                    override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) {
                        if (generation == epoch) {
                            captureFailure("codecCallback", plan.name, error)
                            onError("录屏编码器异常，请重新开始录屏")
                        }
                    }
                }, handler)

                // stage names the step that failed in the failure log of the catch below.
                stage = "configure"
                next.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                stage = "inputSurface"
                surface = next.createInputSurface()
                stage = "startCodec"

                // Burst ceiling: the encoder's advertised maximum bitrate, or the
                // plan's bitrate when it cannot be read.
                val maximumBitrate = runCatching {
                    next.codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                        .videoCapabilities.bitrateRange.upper
                }.getOrDefault(plan.bitrate)
                val initialBitrate = if (headroom == null) {
                    governor = null
                    governorKey = null
                    boost = null
                    plan.bitrate
                } else {
                    // Pairs the capture settings with the plan bitrate so that a change to either
                    // resets the learned setpoint.
                    val key = capture to plan.bitrate
                    // Keep the learned setpoint while capture settings and plan
                    // bitrate stay the same; otherwise start a new governor.
                    if (governorKey != key) {
                        governor = RateGovernor(plan.bitrate, capture)
                        governorKey = key
                    }
                    val start = governor?.setpoint ?: plan.bitrate
                    // BurstBoost is rebuilt each start, from the setpoint, with the codec's
                    // maximum as its ceiling.
                    boost = BurstBoost(start, maximumBitrate, capture)
                    start
                }
                next.start()
                // The configured format already carries plan.bitrate, so only a different governor
                // setpoint needs applying after start.
                if (initialBitrate != plan.bitrate) {
                    applyBitrate(next, plan.name, initialBitrate)
                }
                break
            } catch (error: Exception) {
                captureFailure(stage, "${plan.name}/${plan.label}", error)
                pause()
                active = null
            }
        }

        val plan = active
        if (plan == null) {
            onError("无法启动 ${width}×${height} 录屏编码，设备没有可用的 H.264 编码配置")
            return
        }
        val target = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            path == CapturePath.IMAGE_READER
        ) {
            // Relay errors are reported only while this session is still current.
            val owner = epoch
            try {
                ImageRelay(
                    surface!!,
                    plan.size.width,
                    plan.size.height,
                    capture.fps,
                    handler,
                ) { message -> if (owner == epoch) onError(message) }
                    .also { relay = it }
                    .getSurface()
            } catch (error: Exception) {
                captureFailure("imageReader", plan.name, error)
                pause()
                onError("无法创建图像中转，请在设置中改回编码器直连后重新开始录屏")
                return
            }
        } else {
            surface
        }
        try {
            // A display kept by pause is resized and re-targeted instead of being created again.
            display.let {
                if (it == null) {
                    projection.createVirtualDisplay(
                        "cloud-poker-ai-capture",
                        plan.size.width,
                        plan.size.height,
                        densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        target,
                        null,
                        handler,
                    ).also { display = it }
                } else {
                    it.resize(plan.size.width, plan.size.height, densityDpi)
                    it.setSurface(target)
                }
            }
            Log.i(
                "CloudCapture",
                "stage=captureStarted path=${path.key} codec=${plan.name} " +
                    "${plan.label} output=${plan.size.width}x${plan.size.height}",
            )
            // Asks for a sync frame so output begins with a decodable picture.
            requestKeyframe()
        } catch (error: Exception) {
            captureFailure("virtualDisplay", plan.name, error)
            pause()
            onError("系统未能创建录屏画面，请重新授权屏幕录制")
        }
    }

    /**
     * Failures are logged and swallowed, so a rejected bitrate never interrupts encoding.
     */
    private fun applyBitrate(codec: MediaCodec, name: String, bitrate: Int) {
        Log.i("CloudCapture", "stage=rateGovernor codec=$name setpoint=$bitrate")
        runCatching {
            codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate) })
        }.onFailure { error ->
            if (error is Exception) captureFailure("rateGovernor", name, error)
        }
    }

    // Applies one burst action: a boost raises the bitrate and may request a
    // keyframe, a restore sets the bitrate back, a skipped action is only logged.
    private fun applyBoost(codec: MediaCodec, name: String, action: BurstBoost.Action) {
        val parameters = Bundle()
        when (action) {
            is BurstBoost.Action.Boost -> {
                parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, action.bitrate)
                // The value 0 is how MediaCodec's sync-frame request is sent, both here and in
                // requestKeyframe.
                if (action.requestKeyframe) parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                Log.i("CloudCapture", "stage=burstBoost codec=$name bitrate=${action.bitrate} reason=${action.reason}")
            }
            is BurstBoost.Action.Restore -> {
                parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, action.bitrate)
                Log.i("CloudCapture", "stage=burstRestore codec=$name bitrate=${action.bitrate} reason=${action.reason}")
            }
            is BurstBoost.Action.Skipped -> {
                Log.i("CloudCapture", "stage=burstSkipped codec=$name reason=${action.reason}")
                return
            }
        }
        // Failures here are logged and ignored, as in applyBitrate.
        runCatching { codec.setParameters(parameters) }.onFailure { error ->
            if (error is Exception) captureFailure("burstBoost", name, error)
        }
    }

    /**
     * Does nothing without a running codec, and failures are ignored.
     */
    fun requestKeyframe() {
        runCatching {
            codec?.setParameters(
                Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) },
            )
        }
    }

    fun pause() {
        // Bumped first, so callbacks already queued on handler for the old codec return
        // immediately.
        epoch++
        // Detach the surface but keep the VirtualDisplay so the next start can reuse it.
        runCatching { display?.setSurface(null) }
        // The relay is closed before the codec it feeds is stopped.
        relay?.close()
        relay = null
        codec?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        codec = null
        this.surface?.release()
        this.surface = null
        lastCodecPts = -1L
        // Burst state is rebuilt on the next start from the governor's setpoint.
        boost = null
    }

    /**
     * Unlike pause, this also releases the VirtualDisplay, so the next start creates a new one.
     */
    fun close() {
        pause()
        display?.release()
        display = null
    }

    /**
     * Copies the bytes between position and limit through a duplicate, so the source buffer's
     * position stays unchanged.
     */
    private fun copy(buffer: ByteBuffer): ByteArray =
        ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
}
