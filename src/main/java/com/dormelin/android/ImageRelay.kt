/*
 * Relays frames from an ImageReader onto a target surface, throttled by a FramePacer. Each frame
 * the pacer accepts is drawn into a hardware canvas on the target. The frame is shown by wrapping
 * its hardware buffer as a Bitmap, or, after the first failed wrap, by copying its pixels into a
 * reused Bitmap. Each drawn Image stays open until the next one has been drawn. Five consecutive
 * acquire or draw failures close the relay and call onFatal.
 */
package com.dormelin.android

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Handler-serialized capture->relay edge: frames arriving on an ImageReader are paced and drawn
 * onto the target surface, fitted to its size with black bars where the aspect differs.
 */
class ImageRelay(
    private val target: Surface,
    private val width: Int,
    private val height: Int,
    fps: Int,
    handler: Handler,
    private val onFatal: (String) -> Unit,
) {
    private val requestedUsage = HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_CPU_READ_OFTEN
    /**
     * Between frames, held occupies one of the three slots, which leaves two for incoming frames.
     */
    private val reader: ImageReader =
        ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3, requestedUsage)
    private val pacer = FramePacer(fps)
    private val stats = RelayStats()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var held: Image? = null // last drawn image, closed once the next one has been drawn
    /**
     * Never cleared, so once a wrap fails, every later frame takes the copy path.
     */
    private var copyMode = false
    private var copyBitmap: Bitmap? = null // reused while the image size stays the same
    private var packed: ByteArray? = null
    private var failures = 0 // consecutive failures; cleared on every drawn frame
    private var firstFrame = true
    private var closed = false

    init {
        // Frame handling runs on the given handler, one callback at a time.
        reader.setOnImageAvailableListener({ relay() }, handler)
        // ImageReader.usage exists only from API 33.
        val readerUsage = if (Build.VERSION.SDK_INT >= 33) "0x${reader.usage.toString(16)}" else "n/a"
        Log.i("CloudCapture", "stage=imageReader size=${width}x$height format=RGBA_8888 maxImages=3 " +
            "requestedUsage=0x${requestedUsage.toString(16)} readerUsage=$readerUsage fps=$fps")
    }

    fun getSurface(): Surface = reader.surface

    private fun relay() {
        if (closed) return
        // An acquire exception counts toward failures, but a null image (nothing pending) just
        // returns.
        val image = try { reader.acquireLatestImage() } catch (e: Exception) {
            fail("relayAcquire", e); null
        } ?: return
        // Rejected frames are closed at once so their reader slot is freed.
        if (!pacer.accept(image.timestamp)) {
            image.close()
            stats.skip()
            return
        }
        val started = System.nanoTime()
        try {
            draw(image)
        } catch (e: Exception) {
            image.close()
            fail("relayDraw", e)
            return
        }
        failures = 0
        // The previous image is closed only after the new one has drawn, so a failed draw leaves
        // the last good image held.
        held?.close()
        held = image
        // A summary comes back only when stats has one ready, and only then is a line logged.
        stats.record(System.nanoTime() - started)?.let { logStats(it, false) }
    }

    private fun logStats(summary: RelaySummary, final: Boolean) {
        Log.i("CloudCapture", "stage=relayStats path=imageReader mode=${mode()} final=$final " +
            "frames=${summary.frames} p50Ms=${ms(summary.p50Ms)} p95Ms=${ms(summary.p95Ms)} " +
            "maxMs=${ms(summary.maxMs)} skipped=${summary.skipped}")
    }

    private fun draw(image: Image) {
        // In copy mode the hardware buffer is not fetched at all.
        var hardware = if (copyMode) null else image.hardwareBuffer
        // A wrap exception becomes null, the same as a null result, and so leads to the copy
        // fallback.
        var source = hardware?.let { runCatching { Bitmap.wrapHardwareBuffer(it, null) }.getOrNull() }
        if (source == null && !copyMode) {
            copyMode = true
            Log.w("CloudCapture", "stage=relayWrap result=null fallback=copy " +
                "bufferUsage=0x${hardware?.usage?.toString(16) ?: "none"}")
        }
        try {
            if (firstFrame) {
                firstFrame = false
                // In copy mode no buffer is held yet, so one is fetched just to report its usage
                // flags.
                val probe = hardware ?: image.hardwareBuffer
                val usage = probe?.usage?.let { "0x${it.toString(16)}" } ?: "none"
                // A buffer fetched only for this log line is released right away.
                if (probe !== hardware) probe?.close()
                Log.i("CloudCapture", "stage=relayFirstFrame path=imageReader mode=${mode()} " +
                    "image=${image.width}x${image.height} target=${width}x$height " +
                    "bufferUsage=$usage")
            }
            val bitmap = source ?: copy(image)
            val rect = RelayGeometry.fit(image.width, image.height, width, height)
            val canvas = target.lockHardwareCanvas()
            try {
                // When the fitted rect fills the whole target, the bitmap covers every pixel and
                // no clear is needed.
                if (rect.width != width || rect.height != height) canvas.drawColor(Color.BLACK)
                canvas.drawBitmap(bitmap, Rect(0, 0, image.width, image.height),
                    Rect(rect.left, rect.top, rect.right, rect.bottom), paint)
            } finally {
                // The canvas is posted even if drawing throws, so the surface is never left
                // locked.
                target.unlockCanvasAndPost(canvas)
            }
        } finally {
            // The wrapped bitmap and buffer are per-frame. In copy mode source is null, so
            // copyBitmap survives for reuse.
            source?.recycle()
            hardware?.close()
        }
    }

    private fun copy(image: Image): Bitmap {
        val plane = image.planes[0]
        val w = image.width; val h = image.height
        // Four bytes per RGBA pixel, so 720x1280 needs 3,686,400 bytes. The array is reallocated
        // only when that size changes.
        val out = packed?.takeIf { it.size == w * h * 4 } ?: ByteArray(w * h * 4).also { packed = it }
        // copyPixelsFromBuffer reads exactly w*h*4 bytes, so the plane's strides are passed for
        // packRows to fill out at that size.
        RelayGeometry.packRows(plane.buffer, w, h, plane.rowStride, plane.pixelStride, out)
        val reuse = copyBitmap?.takeIf { it.width == w && it.height == h }
        if (reuse != null) {
            reuse.copyPixelsFromBuffer(ByteBuffer.wrap(out))
            return reuse
        }
        val fresh = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The old bitmap of a different size is recycled once the new one replaces it.
        copyBitmap?.recycle()
        copyBitmap = fresh
        fresh.copyPixelsFromBuffer(ByteBuffer.wrap(out))
        return fresh
    }

    private fun mode() = if (copyMode) "copy" else "wrap"

    /**
     * Locale.ROOT keeps a dot as the decimal separator in logs whatever the device locale.
     */
    private fun ms(value: Double) = String.format(Locale.ROOT, "%.2f", value)

    private fun fail(stage: String, error: Exception) {
        captureFailure(stage, "imageReader", error)
        // Because a drawn frame resets the count, four failures followed by a success start again
        // from zero.
        if (++failures >= 5 && !closed) {
            close()
            onFatal("录屏画面中转失败，请在设置中改回编码器直连后重新开始录屏")
        }
    }

    /**
     * Repeated calls do nothing. The listener is removed before the reader closes, and each
     * release is guarded so one failure does not skip the rest.
     */
    fun close() {
        if (closed) return
        closed = true
        stats.flush()?.let { logStats(it, true) }
        runCatching { reader.setOnImageAvailableListener(null, null) }
        runCatching { held?.close() }
        held = null
        runCatching { reader.close() }
        copyBitmap?.recycle()
        copyBitmap = null
        packed = null
    }
}
