package com.dormelin.android

import android.util.Log
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Every OkHttp socket callback is re-posted through scheduler.post, so the handlers run on the
 * scheduler and touch this state there, not on OkHttp's threads. A read timeout of 0 disables read
 * timeouts; dead links are caught by OkHttp's 10 s pings and by heartbeat.
 */
class StreamUplink(
    private val scheduler: Scheduler,
    private val url: String,
    private val platform: String,
    private var token: String,
    private val machineID: String,
    private val device: JSONObject,
    private val listener: Listener,
    initialSettings: JSONObject = JSONObject(),
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(10, TimeUnit.SECONDS)
        .build()
) {
    interface Listener {
        fun onConnection(text: String, streaming: Boolean)
        fun onWelcome(capture: CaptureSettings, serverVersion: String)
        fun onMessage(message: JSONObject)
        fun onKeyframe()
        fun onStats(stats: UplinkStats)
        fun onFailed(code: String, message: String)
        fun onFatal(message: String, auth: Boolean)
    }

    /**
     * Fixed for the object's lifetime and sent in every hello, so a reconnect can resume the same
     * session; a welcome must echo it back.
     */
    val sessionID: String = UUID.randomUUID().toString()
    private var active = false
    private var streaming = false
    private var welcomed = false
    /**
     * Connection epoch. connect, fail, lost, retryNow and stop each advance it, so any socket
     * callback or timer that captured an older value fails current() and does nothing.
     */
    private var serial = 0L
    /**
     * Backoff exponent for lost(); reset to 0 by a welcome and by retryNow.
     */
    private var attempt = 0
    private var socket: WebSocket? = null
    private var lastReceive = 0L
    private var capture = CaptureSettings()
    /**
     * Deep copy through a JSON string round trip, so later edits to the caller's object do not
     * leak in.
     */
    private val settings = JSONObject(initialSettings.toString())
    /**
     * Setting changes made while not streaming, replayed as one settings message after the next
     * welcome.
     */
    private var settingsSinceHello = JSONObject()
    private var policy = UplinkPolicy()
    /**
     * Send times of unanswered pings, keyed and valued by the same timestamp; the oldest key
     * drives queueDelayMs.
     */
    private val pendingPings = TreeMap<Long, Long>()
    private var sequence = 0L
    /**
     * While true, only keyframes that carry parameter sets are sent, so the receiver restarts
     * decoding from a clean frame.
     */
    private var gate = true
    private var sent = 0L
    private var dropped = 0L
    private var bytes = 0L
    private var reconnects = 0
    private var framesIn = 0L
    private var droppedBudget = 0L
    private var droppedWaitKey = 0L
    private var droppedDelay = 0L
    private var keyframesSent = 0L
    /**
     * Halved minimum so that nowMs() minus it cannot overflow and the first unforced request
     * always passes the interval check.
     */
    private var lastKeyRequest = Long.MIN_VALUE / 2
    private var statsEnabled = false
    private var pongSeen = false
    /**
     * Time of the first drop caused by overflow, cleared by the next frame that fits; heartbeat
     * treats more than 10 s of backlog as a lost link.
     */
    private var backlogSince: Long? = null
    private var unsettledSinceMs = 0L
    private var rttMs: Long? = null
    /**
     * Messages carrying a gen lower than this are ignored once streaming.
     */
    private var generation = 0L
    /**
     * Set by fail(); blocks lost() from reconnecting until retryNow clears it.
     */
    private var failed = false
    private var width = 0
    private var height = 0

    fun start() {
        if (active) return
        active = true
        connect()
    }

    /**
     * Starts a new epoch, resets per-connection state and opens a socket; the hello goes out from
     * onOpen, and streaming only begins when receive handles a welcome.
     */
    private fun connect() {
        if (!active) return
        val epoch = ++serial
        streaming = false
        gate = true
        backlogSince = null
        pendingPings.clear()
        pongSeen = false
        listener.onConnection(if (welcomed) "断开重连" else "连接中", false)
        socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                scheduler.post {
                    // A socket that opens after its epoch was superseded is cancelled, not used.
                    if (!current(epoch)) { webSocket.cancel(); return@post }
                    // The hello carries the full settings snapshot, so pending deltas from earlier
                    // are already covered.
                    settingsSinceHello = JSONObject()
                    val hello = JSONObject()
                        .put("type", "hello").put("schema", 1)
                        .put("session_id", sessionID).put("device", device)
                        .put("platform", platform).put("resume", welcomed)
                        .put("credentials", JSONObject().put("ws_token", token).put("machine_id", machineID))
                        .put("screen", JSONObject().put("width", width).put("height", height))
                        .put("capture", JSONObject().put("fps", capture.fps)
                            .put("bitrate_kbps", capture.bitrateKbps).put("codec", "h264"))
                    // Sent as a copy, so later updateSettings calls cannot alter the queued
                    // message.
                    if (settings.length() > 0) hello.put("settings", JSONObject(settings.toString()))
                    send(hello)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                scheduler.post { if (current(epoch)) receive(text) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                scheduler.post {
                    Log.w("DDZDIAG", "ws onClosing code=$code reason=$reason streaming=$streaming")
                    if (!current(epoch)) return@post
                    // Replies with the same code to finish the close handshake, or 1000 to a close
                    // without a status (1005, which may not be sent). Code 4401 is treated as a
                    // lost login and ends the uplink rather than reconnecting.
                    webSocket.close(if (code == 1005) 1000 else code, null)
                    if (code == 4401) fatal("登录已失效，请重新登录", true) else lost(epoch)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // No epoch check here because lost() performs it.
                scheduler.post { Log.w("DDZDIAG", "ws onClosed code=$code reason=$reason"); lost(epoch) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                scheduler.post {
                    Log.w("DDZDIAG", "ws onFailure: ${t.javaClass.simpleName}: ${t.message} resp=${response?.code}")
                    lost(epoch)
                }
            }
        })
        Log.i("DDZDIAG", "ws connect() -> $url epoch=$epoch welcomed=$welcomed")
        // If no welcome arrives within 10 s of this attempt, it is abandoned and retried through
        // lost().
        scheduler.later(10000) { if (current(epoch) && !streaming) { Log.w("DDZDIAG","ws connect timeout(10s) no stream"); lost(epoch) } }
    }

    private fun current(epoch: Long) = active && serial == epoch

    /**
     * False when there is no socket or OkHttp refuses the message, for example because the socket
     * is closing or its outgoing buffer is full.
     */
    private fun send(json: JSONObject): Boolean = socket?.send(json.toString()) == true

    /**
     * The first when handles handshake and error messages in any state; everything after it needs
     * an active stream and a non-stale generation.
     */
    private fun receive(text: String) {
        val msg = try { JSONObject(text) } catch (_: Exception) {
            fail("bad_message", "云识别服务返回了无效消息")
            return
        }
        // Set only for messages that parse; heartbeat uses it to detect 30 s of silence.
        lastReceive = scheduler.nowMs()
        when (msg.text("type")) {
            "welcome" -> {
                // A second welcome on a streaming link counts as a mismatch, the same as a foreign
                // session ID.
                if (streaming || msg.text("session_id") != sessionID) {
                    fail("session_mismatch", "云识别会话不匹配")
                    return
                }
                val parsed = try { CaptureSettings.parse(msg.getJSONObject("capture")) } catch (_: Exception) {
                    fail("bad_capture", "云识别采集配置无效")
                    return
                }
                capture = parsed
                val uplink = msg.optJSONObject("uplink")
                // Without an uplink object, default policy values apply and stats messages are not
                // sent.
                policy = UplinkPolicy.parse(uplink) ?: UplinkPolicy()
                statsEnabled = uplink != null
                pendingPings.clear()
                pongSeen = false
                generation = msg.optLong("gen", 0)
                // When the server omits resumed, it defaults to true after any earlier welcome and
                // false on the first one.
                val resumed = msg.optBoolean("resumed", welcomed)
                val fresh = !resumed
                if (welcomed) reconnects += 1
                welcomed = true
                streaming = true
                attempt = 0
                gate = true
                unsettledSinceMs = scheduler.nowMs()
                // A fresh session must turn broadcast on; serial equals this socket's epoch here,
                // because receive only runs while current.
                if (!resumed && !send(JSONObject().put("type", "broadcast").put("on", true))) {
                    lost(serial); return
                }
                if (settingsSinceHello.length() > 0) {
                    send(JSONObject(settingsSinceHello.toString()).put("type", "settings"))
                    settingsSinceHello = JSONObject()
                }
                Log.i("DDZDIAG", "ws welcome OK gen=$generation fresh=$fresh -> 上传中")
                listener.onConnection("上传中", true)
                listener.onWelcome(capture, msg.optJSONObject("server")?.text("version") ?: "")
                // The forced keyframe request lets the gate open as soon as possible; the three
                // loops are tied to this epoch and stop when it changes.
                requestKeyframe(true)
                heartbeat(serial)
                pingLoop(serial)
                statsLoop(serial)
                return
            }
            "error" -> if (msg.optBoolean("fatal")) {
                fail(msg.text("code").ifEmpty { "internal" }, msg.text("message").ifEmpty { "云识别服务异常" })
                return
            } else {
                listener.onMessage(msg)
                return
            }
            "auth_required" -> { fatal(msg.text("message").ifEmpty { "请先登录" }, true); return }
        }
        if (!streaming) return
        // Example: with generation 3, a message with gen 2 is dropped; messages without gen always
        // pass.
        if (msg.has("gen") && msg.optLong("gen") < generation) return
        when (msg.text("type")) {
            "status" -> {
                listener.onMessage(msg)
                // A worker state of failed gives code worker_failed.
                if (msg.text("worker") in listOf("failed", "stopped")) fail("worker_${msg.text("worker")}", "云识别服务异常")
            }
            "hud" -> { generation = msg.optLong("gen", generation); listener.onMessage(msg) }
            "pong" -> if (msg.has("t")) {
                // Example: pending 1000, 2000 and 3000 with t=2000 clears 1000 and 2000, leaving
                // 3000 as the oldest.
                val echoed = msg.optLong("t")
                rttMs = (scheduler.nowMs() - echoed).coerceAtLeast(0)
                pongSeen = true
                pendingPings.headMap(echoed, true).clear()
            }
            "request_keyframe" -> { gate = true; requestKeyframe(true) }
            else -> listener.onMessage(msg)
        }
    }

    /**
     * Runs every 5 s, reporting stats to the listener and rescheduling itself until the epoch
     * changes or streaming stops.
     */
    private fun heartbeat(epoch: Long) {
        scheduler.later(5000) {
            if (!current(epoch) || !streaming) return@later
            val now = scheduler.nowMs()
            if (now - lastReceive > 30000 || backlogSince?.let { now - it > 10000 } == true) {
                lost(epoch); return@later
            }
            listener.onStats(stats())
            heartbeat(epoch)
        }
    }

    private fun pingLoop(epoch: Long) {
        scheduler.later(policy.pingIntervalMs) {
            if (!current(epoch) || !streaming) return@later
            val now = scheduler.nowMs()
            // Drops pings more than 30 s old, so a pong that never arrives stops counting toward
            // queue delay.
            pendingPings.headMap(now - 30000, false).clear()
            pendingPings[now] = now
            if (!send(JSONObject().put("type", "ping").put("t", now))) lost(epoch) else pingLoop(epoch)
        }
    }

    /**
     * Keeps rescheduling even when statsEnabled is false; it only skips the send.
     */
    private fun statsLoop(epoch: Long) {
        scheduler.later(policy.statsIntervalMs) {
            if (!current(epoch) || !streaming) return@later
            if (statsEnabled && !send(JSONObject()
                    .put("type", "stats").put("frames_in", framesIn).put("sent", sent)
                    .put("dropped_budget", droppedBudget).put("dropped_wait_key", droppedWaitKey)
                    .put("dropped_delay", droppedDelay).put("queue_bytes", socket?.queueSize() ?: 0L)
                    .put("ping_rtt_ms", rttMs ?: JSONObject.NULL)
                    .put("keyframes", keyframesSent).put("reconnects", reconnects))) {
                lost(epoch); return@later
            }
            statsLoop(epoch)
        }
    }

    /**
     * Age of the oldest unanswered ping, a proxy for how long outbound data waits; 0 until a first
     * pong. Example: oldest 4000 at now 4600 gives 600.
     */
    private fun queueDelayMs(): Long {
        if (!pongSeen) return 0
        val oldest = pendingPings.firstEntry()?.key ?: return 0
        return (scheduler.nowMs() - oldest).coerceAtLeast(0)
    }

    fun sendFrame(frame: EncodedFrame) {
        // Every call uses a sequence number, dropped frames included.
        val packetSequence = sequence++
        framesIn += 1
        if (!streaming || !active) { dropped += 1; return }
        val ws = socket ?: return
        // Only these frames can open the gate, and they bypass the byte budget but not the delay
        // limit.
        val protectedFrame = frame.keyframe && frame.parameterSets
        // Example: queue 900000 plus payload 120000 plus the header exceeds a 1000000 budget, so a
        // non-protected frame is dropped.
        val queueOverflow = ws.queueSize() + frame.payload.size + CPV1.HEADER_SIZE > policy.queueBudgetBytes
        val delayOverflow = queueDelayMs() > policy.maxQueueDelayMs
        // && binds tighter, so this reads as delayOverflow || (queueOverflow && !protectedFrame).
        if (delayOverflow || queueOverflow && !protectedFrame) {
            dropped += 1; unsettledSinceMs = scheduler.nowMs()
            if (delayOverflow) droppedDelay += 1 else droppedBudget += 1
            // Any overflow drop closes the gate; the keyframe request is unforced and so limited
            // by keyframeRequestMinMs.
            gate = true; if (backlogSince == null) backlogSince = scheduler.nowMs()
            requestKeyframe(); return
        }
        backlogSince = null
        if (gate && !protectedFrame) { dropped += 1; droppedWaitKey += 1; unsettledSinceMs = scheduler.nowMs(); requestKeyframe(); return }
        val packet = try { CPV1.videoPacket(packetSequence, frame) } catch (_: IllegalArgumentException) {
            dropped += 1; gate = true; unsettledSinceMs = scheduler.nowMs(); requestKeyframe(); return
        }
        // A size change is announced before the packet that uses it; width and height also go into
        // the next hello.
        if (width != frame.width || height != frame.height) {
            width = frame.width; height = frame.height
            if (!send(JSONObject().put("type", "screen").put("width", width).put("height", height))) { lost(serial); return }
        }
        if (!ws.send(packet.toByteString())) { lost(serial); return }
        // Only a protected frame can reach this point while gated, so the gate opens on a keyframe
        // that was actually queued.
        gate = false
        sent += 1L; if (protectedFrame) keyframesSent += 1
        bytes += packet.size
    }

    /**
     * True only when the link is streaming, ungated and quiet, with a small queue. Example:
     * reference bitrate 4000000 allows 500000 queued bytes, and maxQueueDelayMs 300 allows 100 ms.
     */
    fun boostHeadroom(): Boolean {
        val ws = socket ?: return false
        // Only while the link is healthy: no keyframe gate and no backlog.
        if (!streaming || !active || gate || backlogSince != null) return false
        // Wait until nothing has been dropped or re-gated for the capture's quiet period.
        if (scheduler.nowMs() - unsettledSinceMs < capture.burstQuietMs) return false
        return ws.queueSize() <= capture.headroomReferenceBitrate / 8 &&
            queueDelayMs() <= policy.maxQueueDelayMs / 3
    }

    /**
     * Forced requests skip the interval check but still reset its start time.
     */
    private fun requestKeyframe(force: Boolean = false) {
        if (force || scheduler.nowMs() - lastKeyRequest >= policy.keyframeRequestMinMs) {
            lastKeyRequest = scheduler.nowMs(); listener.onKeyframe()
        }
    }

    /**
     * Queue bytes read as 0 when there is no socket.
     */
    fun stats() = UplinkStats(
        sent, dropped, bytes, rttMs, reconnects, framesIn, droppedBudget,
        droppedWaitKey, droppedDelay, keyframesSent, socket?.queueSize() ?: 0L
    )

    /**
     * Merges the change into the full snapshot used by later hellos, then sends only the delta
     * when streaming or stores it in settingsSinceHello otherwise.
     */
    fun updateSettings(change: JSONObject) {
        if (!active) return
        change.keys().forEach { key -> settings.put(key, change.get(key)) }
        if (streaming) send(JSONObject(change.toString()).put("type", "settings"))
        else change.keys().forEach { key -> settingsSinceHello.put(key, change.get(key)) }
    }

    /**
     * Works only while not streaming; advancing serial cancels any pending backoff timer before
     * connecting at once.
     */
    fun retryNow() {
        if (!active || streaming) return
        failed = false
        attempt = 0
        serial += 1
        socket?.cancel()
        socket = null
        connect()
    }

    /**
     * Stays active but stops reconnecting; only retryNow or stop move on from here.
     */
    private fun fail(code: String, message: String) {
        if (!active) return
        serial += 1; socket?.close(1000, "failed"); socket = null
        streaming = false; gate = true; failed = true
        listener.onFailed(code, message)
    }

    /**
     * Ignored for stale epochs and after fail(), so duplicate close and failure callbacks from one
     * socket cause a single reconnect.
     */
    private fun lost(epoch: Long) {
        if (!current(epoch) || failed) return
        Log.w("DDZDIAG", "ws lost(epoch=$epoch) attempt=$attempt streaming=$streaming -> 重连")
        serial += 1
        socket?.cancel(); socket = null
        streaming = false; gate = true
        listener.onConnection("断开重连", false)
        val target = serial
        // Backoff for attempts 0 to 4: 500, 1000, 2000, 4000, then 5000, since 8000 is capped;
        // later attempts stay at 5000.
        val delay = (500L shl attempt.coerceAtMost(4)).coerceAtMost(5000)
        attempt += 1
        scheduler.later(delay) { if (current(target)) connect() }
    }

    /**
     * stop() runs first, so the listener sees the uplink already inactive.
     */
    private fun fatal(message: String, auth: Boolean = false) { stop(); listener.onFatal(message, auth) }

    /**
     * A streaming link is closed cleanly after broadcast-off and bye; otherwise it is cancelled.
     * The token is cleared and pooled connections are evicted.
     */
    fun stop() {
        if (!active) return
        active = false
        serial += 1
        if (streaming) {
            send(JSONObject().put("type", "broadcast").put("on", false))
            send(JSONObject().put("type", "bye"))
            socket?.close(1000, "stop")
        } else {
            socket?.cancel()
        }
        socket = null
        token = ""
        streaming = false
        client.connectionPool.evictAll()
    }
}
