/*
 * Exercises CaptureService start-up, StreamUplink over a mock WebSocket peer, and EncoderPlans
 * codec choice and sizing. Uplink tests queue a WebSocket upgrade, start the uplink on the
 * scheduler, then step through the protocol: they read typed messages from the peer and await
 * listener events recorded as text. Codec tests register fake codecs in Robolectric's codec list
 * and check which encoders are planned, in what order and at what size.
 */
package com.dormelin.android

import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class CaptureServiceTest {
    private val server = MockWebServer()
    private val scheduler = ThreadScheduler()

    @After
    fun close() {
        scheduler.executor.shutdownNow()
        server.shutdown()
    }

    @Test
    fun serviceStartedAsTheMainScreenStartsItEndsWithItsOwnMessage() {
        // The service is started with a consent intent in its extras, the way the main screen
        // starts it.
        val controller = Robolectric.buildService(CaptureService::class.java,
            Intent().putExtra(CaptureService.EXTRA_CONSENT, Intent("consent")))
        val service = controller.create().startCommand(0, 1).get()
        // The foreground notification is up before the account slot, which the blank login
        // address stops.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals("无法开始录屏，请检查系统权限", ClientState.value.connection)
        assertTrue(ClientState.value.stopping)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        // Stopping clears only some time after destroy, so the test polls for it.
        waitFor { !ClientState.value.stopping }
        assertFalse(ClientState.value.running)
    }

    /**
     * Records listener callbacks as text lines in a queue so tests can wait for an exact line;
     * stats callbacks are dropped.
     */
    private class Events : StreamUplink.Listener {
        val all = LinkedBlockingQueue<String>()
        override fun onConnection(text: String, streaming: Boolean) { all.add("connection $text $streaming") }
        override fun onWelcome(capture: CaptureSettings, serverVersion: String) { all.add("welcome ${capture.fps} $serverVersion") }
        override fun onMessage(message: JSONObject) { all.add("message ${message.getString("type")}") }
        override fun onKeyframe() { all.add("keyframe") }
        override fun onStats(stats: UplinkStats) = Unit
        override fun onFailed(code: String, message: String) { all.add("failed $code $message") }
        override fun onFatal(message: String, auth: Boolean) { all.add("fatal $message $auth") }
        fun await(event: String) {
            // Discards every event before the match, and fails if ten seconds pass with no new
            // event.
            while (true) if ((all.poll(10, TimeUnit.SECONDS) ?: error("no $event")) == event) return
        }
    }

    /**
     * Builds an uplink to the mock server with the hello settings the next test checks, queues the
     * WebSocket upgrade for it, then starts it on the scheduler.
     */
    private fun uplink(peer: Peer, events: Events, platform: String = "aa") = StreamUplink(
        scheduler, wsUrl(server), platform, "token", "machine",
        JSONObject().put("name", "test"), events,
        ClientSettingsWire.hello(platform, SquidManualSettings.DEFAULT, AdviceModel.SHARKX,
            AaSquidSettings(listOf(listOf(3, 2), listOf(5, 4)))),
    ).also { server.enqueue(MockResponse().withWebSocketUpgrade(peer)); scheduler.run { it.start() } }

    /**
     * Answers a hello with a welcome that echoes its session_id, asks for 8 fps, a 250 ms ping
     * interval and reports version v9, which the listener turns into welcome 8 v9.
     */
    private fun welcome(socket: WebSocket, hello: JSONObject) {
        socket.send(JSONObject().put("type", "welcome").put("session_id", hello.getString("session_id"))
            .put("capture", JSONObject().put("fps", 8).put("bitrate_kbps", 2000))
            .put("uplink", JSONObject().put("ping_interval_ms", 250))
            .put("server", JSONObject().put("version", "v9")).toString())
    }

    @Test
    fun uplinkSendsSettingsInHelloStreamsFramesAndMeasuresPongs() {
        val peer = Peer { socket, json ->
            when (json.getString("type")) {
                "hello" -> welcome(socket, json)
                "ping" -> socket.send(JSONObject().put("type", "pong").put("t", json.getLong("t")).toString())
            }
        }
        val events = Events()
        val link = uplink(peer, events)
        val hello = peer.next("hello")
        assertEquals("token", hello.getJSONObject("credentials").getString("ws_token"))
        val settings = hello.getJSONObject("settings")
        assertEquals("sharkx", settings.getString("advice_model"))
        // The multiplier pairs given to AaSquidSettings appear unchanged in the hello.
        assertEquals(JSONArray("[[3,2],[5,4]]").toString(), settings.getJSONArray("squid_multipliers").toString())
        events.await("welcome 8 v9")
        // After the welcome, the uplink announces broadcast with on set to true.
        assertTrue(peer.next("broadcast").getBoolean("on"))
        // A keyframe with parameter sets opens the gate; the screen size goes out before it.
        val frame = EncodedFrame(40, 1000, 720, 1280, byteArrayOf(0, 0, 0, 1, 0x65), true, true)
        scheduler.run { link.sendFrame(frame) }
        assertEquals(720, peer.next("screen").getInt("width"))
        // The frame itself arrives as a binary message after the screen message.
        val packet = peer.binaries.poll(10, TimeUnit.SECONDS)!!
        assertEquals("CPV1", packet.substring(0, 4).utf8())
        // The packet is a CPV1 header followed by the frame's 5 payload bytes.
        assertEquals(CPV1.HEADER_SIZE + 5, packet.size)
        // Stays null until a pong has come back; pings go out every 250 ms, as the welcome asks.
        waitFor { scheduler.run { link.stats().rttMs } != null }
        scheduler.run { link.stop() }
        peer.next("bye")
    }

    @Test
    fun fatalErrorFailsTheStreamAndAuthRequiredEndsIt() {
        val failing = Events()
        val first = uplink(Peer { socket, json ->
            if (json.getString("type") == "hello") {
                welcome(socket, json)
                // A fatal error right after the welcome reaches onFailed with its code and
                // message.
                socket.send("""{"type":"error","fatal":true,"code":"quota","message":"算力不足"}""")
            }
        }, failing)
        failing.await("failed quota 算力不足")
        scheduler.run { first.stop() }
        val ended = Events()
        uplink(Peer { socket, json ->
            if (json.getString("type") == "hello") socket.send("""{"type":"auth_required","message":"请重新登录"}""")
        }, ended, "wpk")
        ended.await("fatal 请重新登录 true")
    }

    @Test
    fun closeWithoutStatusCodeIsAnsweredAndReconnectsBeforeTheConnectTimeout() {
        val events = Events()
        val link = StreamUplink(scheduler, closingWithoutStatus(), "aa", "token", "machine", JSONObject(), events)
        scheduler.run { link.start() }
        // Each poll waits up to five seconds; a silent wait ends the sequence, so any then returns
        // false and the test fails.
        assertTrue(generateSequence { events.all.poll(5, TimeUnit.SECONDS) }.any { it == "connection 断开重连 false" })
    }

    /**
     * Registers a fake codec at 1920 by 1080 with AVC High profile level 5.2 and surface input; it
     * is hardware-accelerated exactly when it is not software-only.
     */
    private fun codec(name: String, encoder: Boolean, software: Boolean, mime: String = MediaFormat.MIMETYPE_VIDEO_AVC) =
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
            .setIsSoftwareOnly(software).setIsHardwareAccelerated(!software)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080)).setIsEncoder(encoder)
                .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel52
                }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)).build())
            .build())

    @Test
    fun encoderPlansPutHardwareFirstAtTheFittedSize() {
        codec("c2.android.avc.encoder", encoder = true, software = true)
        codec("c2.vendor.avc.decoder", encoder = false, software = false)
        codec("c2.vendor.hevc.encoder", encoder = true, software = false, mime = MediaFormat.MIMETYPE_VIDEO_HEVC)
        codec("c2.vendor.avc.encoder", encoder = true, software = false)
        val plans = EncoderPlans.candidates(2400, 1080, CaptureSettings(bitrateKbps = 4000), 1920, Long.MAX_VALUE)
        // The AVC decoder and the HEVC encoder are left out, and the software encoder, though
        // added first, comes after hardware.
        assertEquals(listOf("c2.vendor.avc.encoder", "c2.android.avc.encoder"), plans.map { it.name })
        assertEquals(listOf("hardware", "software"), plans.map { it.label })
        // 2400 by 1080 scaled to a 1920 long edge is a factor of 0.8, which gives 1920 by 864.
        assertEquals(listOf(1920, 864), plans[0].size.let { listOf(it.width, it.height) })
        val format = plans[0].format(CaptureSettings(fps = 8, keyframeInterval = 16))
        // A keyframe interval of 16 frames at 8 fps is 2 seconds.
        assertEquals(2f, format.getFloat(MediaFormat.KEY_I_FRAME_INTERVAL))
    }

    @Test
    fun fittingKeepsTheAspectUnderBothLimitsWithEvenSidesAndNeverEnlarges() {
        fun fit(w: Int, h: Int, edge: Int, pixels: Long) = EncoderPlans.fit(w, h, edge, pixels).let { "${it.width}x${it.height}" }
        // Already inside both limits, so the size stays as it is rather than growing.
        assertEquals("800x600", fit(800, 600, 1920, Long.MAX_VALUE))
        // Odd sides are rounded down to even ones.
        assertEquals("1080x2400", fit(1081, 2401, 4096, Long.MAX_VALUE))
        assertEquals("4096x2160", fit(4096, 2160, DdzCaptureLimits.MAXIMUM_LONG_EDGE, DdzCaptureLimits.MAXIMUM_PIXELS))
        // 3000 by 3000 is 9,000,000 pixels; a factor of two thirds brings it to 2000 by 2000,
        // exactly 4,000,000.
        assertEquals("2000x2000", fit(3000, 3000, 4096, 4_000_000))
    }
}
