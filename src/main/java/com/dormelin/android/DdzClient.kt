/*
 * Keeps one game-session WebSocket to a server and turns each validated server JSON message into
 * an immutable DdzView that it publishes to observers. It runs in either a pairing-token mode or
 * an account mode, which adds a subprotocol, a machine header and stricter capability demands.
 * start or startAccount validates inputs, resets per-session fields and calls connect, which opens
 * the socket, sends a hello on open and posts every listener callback through the scheduler. The
 * serial field works as a connection epoch: callbacks and timers carry the epoch they were made
 * under and do nothing once lost or stop has moved it on. Commands, archive requests and video
 * frames share the same socket, and a failed send is treated as a lost connection.
 */
package com.dormelin.android

import java.net.Proxy
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * 斗地主客户端：连接服务端，接收 snapshot，发送 command。
 */
class DdzClient(
    private val scheduler: Scheduler,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build(),
    private val sessions: DdzSessionStorage? = null,
) {
    /**
     * Socket of the current epoch; connect replaces it, and lost and stop null it.
     */
    private var socket: okhttp3.WebSocket? = null
    /**
     * Connection epoch, only ever incremented. For example, connect makes it 1 and its callbacks
     * capture 1; lost bumps it to 2 so those callbacks are ignored, and the retried connect makes
     * it 3.
     */
    private var serial = 0L
    private var endpoint = ""
    /**
     * Bearer token sent on every connect and also the resume scope in pairing mode; stop clears
     * it, so a later session needs a new start call.
     */
    private var pairing = ""
    /**
     * Non-null only in account mode, where it selects schema 3, the subprotocol check, the machine
     * header and the platformName checks.
     */
    private var accountMachine: String? = null
    /**
     * Private copy of the last accepted snapshot root; commands read their expected token from it,
     * and while it is null sendCommand and resumeRecognition fail in checkNotNull.
     */
    private var snapshot: JSONObject? = null
    private var videoRequested = false
    private var automaticRequested = false
    private var gameApp = ""
    /**
     * Kept only when video was requested; otherwise null, so the hello omits gameApp.
     */
    private var gameAppRequested: String? = null
    private var gameAppConfirmed = false
    private var tableRequested = DdzTableChoice.NONE
    /**
     * True only when the caller explicitly declared a scene or mode with video on; the 4400 close
     * message depends on it.
     */
    private var tableChosen = false
    private var tableConfirmed = false
    private var sceneUnsupported = false
    private var modeUnsupported = false
    /**
     * Empty means the hello asks for a new session; otherwise the welcome must resume exactly this
     * id.
     */
    private var sessionId = ""
    private var generation = 0L
    /**
     * Generation floor loaded from storage and raised on each accepted message; a resuming welcome
     * must exceed it.
     */
    private var minimumGeneration = 0L
    private var ruleSetId = ""
    /**
     * Highest server sequence accepted on this connection; messages at or below it are dropped,
     * and connect resets it to 0.
     */
    private var sequence = 0L
    /**
     * Consecutive losses without an accepted message; receive resets it, and lost gives up after
     * 8.
     */
    private var retries = 0
    /**
     * Command id awaiting a receipt; at most one command is in flight, because sendCommand refuses
     * while it is set.
     */
    private var pendingId: String? = null
    private var videoSeq = 0L
    /**
     * While true, outgoing frames are dropped until a keyframe carrying parameter sets arrives.
     */
    private var waitingKeyframe = true
    /**
     * Long.MIN_VALUE marks that no keyframe has been requested yet, so the first request is never
     * throttled.
     */
    private var lastKeyframeRequest = Long.MIN_VALUE
    /**
     * Time the socket queue was first seen over the backlog limit; null while the queue is under
     * it.
     */
    private var videoBacklogAt: Long? = null
    /**
     * Capability flags from the latest welcome, reset by connect until the next welcome sets them.
     */
    private var businessFacts = false
    private var durableResume = false
    private var platformOperations = false
    /**
     * Only one archive request is outstanding at a time; archiveRequest numbers them so late
     * replies and timeouts for older requests are ignored.
     */
    private var waitingArchive = false
    private var archiveRequest = 0L

    /**
     * Last published view; it changes only through publish.
     */
    var value = DdzView()
        private set
    var observer: ((DdzView) -> Unit)? = null
    var captureObserver: ((DdzView) -> Unit)? = null
    var keyframeObserver: (() -> Unit)? = null
    var archivesObserver: ((DdzArchivePage) -> Unit)? = null

    /**
     * Schema 2 in pairing mode and 3 in account mode; the hello sends it and every received
     * message must carry the same value.
     */
    private val wireSchema get() = if (accountMachine == null) 2 else 3
    /**
     * Key under which resume points are stored: the pairing token itself in pairing mode, a fixed
     * session scope in account mode.
     */
    private val resumeScope get() = if (accountMachine == null) pairing else DdzAccountConnection.SESSION_SCOPE

    /**
     * Stores the view before notifying, so observers that read value see the new one;
     * captureObserver is called before observer.
     */
    private fun publish(next: DdzView) {
        value = next
        captureObserver?.invoke(next)
        observer?.invoke(next)
    }

    /**
     * Starts pairing mode. It throws IllegalStateException when a session is already active and
     * IllegalArgumentException with a user-facing text for bad arguments.
     */
    fun start(
        url: String,
        token: String,
        video: Boolean = false,
        automatic: Boolean = false,
        gameApp: String? = null,
        table: DdzTableChoice = DdzTableChoice.NONE,
    ) {
        check(!value.active)
        require(!automatic || video) { "云端自动识别需要开启画面上传" }
        require(gameApp == null || gameApp in DdzGameApp.ids) { "游戏平台无效" }
        requireTable(video, gameApp, table)
        // Pairing tokens must be 32 to 256 printable ASCII characters without spaces (codes 33 to
        // 126).
        require(token.length in 32..256 && token.all { it.code in 33..126 }) { "请填写服务生成的完整配对码" }
        accountMachine = null
        DiagLog.log("ddz", "DdzClient.start(pairing) url=$url tokenLen=${token.length}")
        startConnection(DdzInput.endpoint(url), token, video, automatic, gameApp, table)
    }

    /**
     * Starts account mode with the same argument rules as start, plus a device identifier that is
     * sent as a header.
     */
    fun startAccount(
        url: String,
        token: String,
        machineID: String,
        video: Boolean = false,
        automatic: Boolean = false,
        gameApp: String? = null,
        table: DdzTableChoice = DdzTableChoice.NONE,
    ) {
        check(!value.active)
        require(!automatic || video) { "云端自动识别需要开启画面上传" }
        require(gameApp == null || gameApp in DdzGameApp.ids) { "游戏平台无效" }
        requireTable(video, gameApp, table)
        // The endpoint is derived before the credential checks, so a bad url fails first.
        val endpoint = DdzAccountConnection.endpoint(url)
        // Account credentials may be much longer than pairing tokens, up to 16384 printable
        // characters.
        require(token.length in 1..16_384 && token.all { it.code in 33..126 }) { "登录凭证无效" }
        require(machineID.length in 1..256 && machineID.all { it.code in 33..126 }) { "设备标识无效" }
        accountMachine = machineID
        DiagLog.log("ddz", "DdzClient.startAccount url=$url -> endpoint=$endpoint tokenLen=${token.length} machine=$machineID")
        startConnection(endpoint, token, video, automatic, gameApp, table)
    }

    /**
     * A declared scene or mode needs video upload, and the game app and table pair must be valid
     * together.
     */
    private fun requireTable(requestVideo: Boolean, gameApp: String?, table: DdzTableChoice) {
        require(!table.declared || requestVideo) { "选择场景或玩法需要开启画面上传" }
        require(DdzTable.valid(gameApp, table)) { "${gameApp?.let { DdzGameApp.label(it) } ?: "该平台"}不提供所选场景或玩法" }
    }

    /**
     * Records the request, loads any stored resume point and publishes an active, unconnected view
     * before the first connect.
     */
    private fun startConnection(endpoint: String, token: String, requestVideo: Boolean, autoRecognize: Boolean, gameApp: String?, table: DdzTableChoice) {
        this.endpoint = endpoint
        pairing = token
        videoRequested = requestVideo
        automaticRequested = autoRecognize
        // Game app and table settings are dropped when video is off, so the hello never declares
        // them without video.
        gameAppRequested = if (requestVideo) gameApp else null
        tableRequested = if (requestVideo) DdzTable.declared(gameApp, table) else DdzTableChoice.NONE
        tableChosen = requestVideo && table.declared
        // Without a storage object no resume is tried and the hello asks for a new session.
        val resume = sessions?.load(this.endpoint, resumeScope)
        sessionId = resume?.sessionId ?: ""
        minimumGeneration = resume?.generation ?: 0L
        retries = 0
        // A stored resume point makes durableResume true, and the welcome must then confirm
        // durable sessions.
        durableResume = resume != null
        val statusText = if (autoRecognize) "正在连接云端自动识别服务" else "连接中"
        publish(DdzView(active = true, message = statusText, automatic = autoRecognize))
        connect()
    }

    /**
     * True only while the view is active and no lost or stop call has moved the epoch since the
     * caller captured it.
     */
    private fun current(observed: Long) = value.active && observed == serial

    /**
     * Resets everything tied to one connection but keeps sessionId, minimumGeneration and retries,
     * which span reconnects.
     */
    private fun connect() {
        val observed = ++serial
        snapshot = null
        generation = 0L
        sequence = 0L
        pendingId = null
        businessFacts = false
        waitingArchive = false
        platformOperations = false
        gameApp = ""
        gameAppConfirmed = false
        tableConfirmed = false
        sceneUnsupported = false
        modeUnsupported = false
        ruleSetId = ""
        waitingKeyframe = true
        videoSeq = 0L
        videoBacklogAt = null
        DiagLog.log("ddz", "DdzClient.connect() -> $endpoint tokenLen=${pairing.length} machine=$accountMachine epoch=$observed")

        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $pairing")
            .apply {
                // Account mode asks for the account subprotocol and identifies the device; pairing
                // mode sends only the bearer token.
                if (accountMachine != null) {
                    header("Sec-WebSocket-Protocol", DdzAccountConnection.PROTOCOL)
                    header("X-Cloud-Machine-ID", accountMachine!!)
                }
            }
            .build()

        socket = client.newWebSocket(request, object : okhttp3.WebSocketListener() {
            override fun onOpen(webSocket: okhttp3.WebSocket, response: okhttp3.Response) {
                scheduler.post {
                    DiagLog.log("ddz", "DdzClient ws onOpen code=${response.code}")
                    // An open that arrives after the epoch moved is cancelled rather than greeted.
                    if (!current(observed)) {
                        webSocket.cancel()
                        return@post
                    }
                    // In account mode the server must echo the subprotocol; otherwise the session
                    // ends without a retry.
                    if (accountMachine != null && response.header("Sec-WebSocket-Protocol") != DdzAccountConnection.PROTOCOL) {
                        stop("服务未确认斗地主账号协议，已断开")
                        return@post
                    }
                    // The hello carries the stored session id, which is empty for a new session,
                    // plus optional video, game app, auto-recognize and table fields.
                    val hello = JSONObject()
                        .put("type", "hello")
                        .put("schema", wireSchema)
                        .put("game", "ddz")
                        .put("mode", "manual")
                        .put("sessionId", sessionId)
                    if (accountMachine != null) {
                        hello.put("platformName", "wlsc")
                    }
                    if (videoRequested) {
                        hello.put("video", true)
                    }
                    gameAppRequested?.let { hello.put("gameApp", it) }
                    if (automaticRequested) {
                        hello.put("autoRecognize", true)
                    }
                    tableRequested.scene?.let { hello.put("gameScene", it) }
                    tableRequested.mode?.let { hello.put("gameMode", it) }
                    webSocket.send(hello.toString())
                }
            }

            // Any exception from receive, whether a failed require, a JSON error or a missing key,
            // ends the session instead of reconnecting.
            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
                scheduler.post {
                    if (!current(observed)) return@post
                    try {
                        receive(text)
                    } catch (_: Exception) {
                        stop("服务协议不匹配，已断开")
                    }
                }
            }

            // The server is not expected to send binary frames, so any binary frame from the
            // current epoch ends the session.
            override fun onMessage(webSocket: okhttp3.WebSocket, bytes: ByteString) {
                scheduler.post {
                    if (!current(observed)) return@post
                    stop("服务协议不匹配，已断开")
                }
            }

            override fun onClosing(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
                scheduler.post {
                    DiagLog.log("ddz", "DdzClient ws onClosing code=$code reason=$reason")
                    if (!current(observed)) return@post
                    // The close code is echoed to finish the close handshake; a close without a
                    // status (1005, which may not be sent) is answered with 1000. 4xxx codes end
                    // the session; any other code reconnects.
                    webSocket.close(if (code == 1005) 1000 else code, null)
                    if (code == 4404) {
                        stop(if (accountMachine == null) "原会话不可用，请核对开发服务和配对文件；未自动新建牌局" else "原会话不可用，请核对账号服务；未自动新建牌局")
                    } else if (code == 4409) {
                        stop("连接已被另一页面接管")
                    } else if (code == 4403) {
                        stop("平台账号、设备或斗地主权益未授权，请重新登录核对")
                    } else if (code == 4500) {
                        stop("牌局保存或恢复失败，请核对服务存储后重连；原资料保留")
                    } else if (code == 4400) {
                        // A 4400 close gets a message built from the server reason and from
                        // whether this was account mode, an explicit table choice and a fixed game
                        // app.
                        stop(DdzCloseReason.rejected(
                            reason,
                            account = accountMachine != null,
                            tableDeclared = tableChosen,
                            fixedApp = gameAppRequested?.takeIf { DdzTable.isFixed(it) },
                        ))
                    } else if (code in 4400..4499) {
                        stop(DdzCloseReason.generic(account = accountMachine != null))
                    } else {
                        lost(observed)
                    }
                }
            }

            // No epoch check here, because lost does its own, so a close that follows stop or lost
            // changes nothing.
            override fun onClosed(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
                scheduler.post {
                    DiagLog.log("ddz", "DdzClient ws onClosed code=$code reason=$reason")
                    lost(observed)
                }
            }

            // A 401 or 403 handshake response stops the session; in account mode 400, 404 and 503
            // stop it too; any other failure, including one with no response, reconnects.
            override fun onFailure(webSocket: okhttp3.WebSocket, t: Throwable, response: okhttp3.Response?) {
                scheduler.post {
                    DiagLog.log("ddz", "DdzClient ws onFailure: ${t.javaClass.simpleName}: ${t.message} respCode=${response?.code}")
                    if (!current(observed)) return@post
                    if (response?.code in listOf(401, 403)) {
                        stop(if (accountMachine == null) "配对码无效，请重新填写" else "账号或设备未获授权，请重新登录核对")
                    } else if (accountMachine != null && response?.code in listOf(400, 404, 503)) {
                        stop("斗地主账号服务尚未开放或版本不匹配")
                    } else {
                        lost(observed)
                    }
                }
            }
        })

        // If no welcome is accepted within 10 s in pairing mode or 45 s in account mode, the
        // attempt counts as lost.
        val timeoutMs = if (accountMachine == null) 10_000L else 45_000L
        scheduler.later(timeoutMs) {
            if (current(observed) && !value.connected) lost(observed)
        }
    }

    /**
     * Moves the epoch before cancelling, so callbacks from the cancelled socket are ignored. The
     * retry delay is min(retries, 5) seconds: the first loss waits 1 s, the third 3 s, the sixth
     * to eighth 5 s, and the ninth stops.
     */
    private fun lost(observed: Long) {
        if (!current(observed)) return
        DiagLog.log("ddz", "DdzClient.lost(epoch=$observed) retries=$retries connected=${value.connected}")
        serial++
        socket?.cancel()
        socket = null
        snapshot = null
        // A command still in flight is forgotten, not resent; the user must check the table after
        // reconnecting.
        pendingId = null
        retries++
        if (retries > 8) {
            stop("连接中断；请重新连接并核对牌局")
            return
        }
        publish(
            DdzView(
                active = true,
                message = "正在重连，未确认的操作不会自动重发",
                automatic = automaticRequested,
            )
        )
        // The retry captures the new epoch, so a stop during the wait cancels the reconnect.
        val retrySerial = serial
        val delayMs = minOf(retries, 5) * 1000L
        scheduler.later(delayMs) { if (current(retrySerial)) connect() }
    }

    /**
     * Ends the session from any state: it moves the epoch, says bye, closes with 1000 and
     * publishes a view that carries only the message.
     */
    fun stop(message: String = "已断开") {
        DiagLog.log("ddz", "DdzClient.stop: $message")
        serial++
        socket?.send("""{"type":"bye"}""")
        socket?.close(1000, null)
        socket = null
        pairing = ""
        // Clearing the id in memory does not delete the stored resume point; the next start loads
        // it again.
        sessionId = ""
        snapshot = null
        pendingId = null
        waitingArchive = false
        publish(DdzView(message = message))
    }

    /**
     * Asks for one page of archived rounds older than the given cursor; the reply arrives through
     * receive, or an error page after 10 s.
     */
    fun requestArchives(before: Int = 0) {
        check(value.connected && value.durable && !value.pending && !waitingArchive) { "请等待连接和上一条操作完成" }
        require(before >= 0)
        waitingArchive = true
        val request = archiveRequest + 1
        archiveRequest = request
        val observed = serial
        // send returns false once the socket is closing or gone, and a null socket also counts as
        // not sent; both lead to lost.
        val sent = socket?.send(
            JSONObject()
                .put("type", "archives")
                .put("before", before)
                .put("requestId", request)
                .toString()
        ) == true
        if (!sent) {
            lost(observed)
            return
        }
        scheduler.later(10_000) {
            // The timeout reports only if this same request is still the one awaited, so a reply
            // or a newer request cancels it.
            if (current(observed) && waitingArchive && request == archiveRequest) {
                waitingArchive = false
                archivesObserver?.invoke(DdzArchivePage(error = "历史牌局加载超时，请重试"))
            }
        }
    }

    fun command(op: String, payload: JSONObject, observationId: String? = null) =
        sendCommand(op, payload, platform = false, observationId = observationId)

    /**
     * Only submit_report, request_ai and resume_reports are accepted, each gated by the matching
     * flag in the current platform view.
     */
    fun platformCommand(op: String) {
        check(platformOperations && value.platform.available) { "当前服务尚未授权平台业务" }
        val allowed = when (op) {
            "submit_report" -> value.platform.canSubmit
            "request_ai" -> value.platform.canRequest
            "resume_reports" -> value.platform.canResume
            else -> false
        }
        check(allowed) { "请先核对平台状态" }
        sendCommand(op, JSONObject(), platform = true)
    }

    /**
     * Sends one command that names the expected state token of the last snapshot and waits for its
     * receipt in a later update.
     */
    private fun sendCommand(op: String, payload: JSONObject, platform: Boolean, observationId: String? = null) {
        check(value.connected && pendingId == null) { "请等待连接和上一条确认完成" }
        check(value.ruleSetSupported) { DdzRuleSets.unsupportedNotice(value.ruleSetId) }
        // new_round and commit need a rule set that supports manual cards; other ops only need a
        // supported rule set.
        check(op !in listOf("new_round", "commit") || value.ruleSetId in DdzRuleSets.manualCards) { "${DdzRuleSets.label(value.ruleSetId)}的牌局暂不支持手动录牌，请使用云端自动识别" }
        check(op !in listOf("confirm_business", "confirm_settlement") || businessFacts) { "当前服务尚不支持业务资料" }
        // An observation id may only be attached to non-platform new_round or commit while video
        // was requested.
        check(observationId == null || (!platform && videoRequested && op in listOf("new_round", "commit")))
        val snapshot = checkNotNull(snapshot)
        val commandId = UUID.randomUUID().toString()
        val command = JSONObject()
            .put("schema", 1)
            .put("sessionId", sessionId)
            .put("generation", generation)
            .put("commandId", commandId)
            .put("expected", JSONObject(snapshot.getJSONObject("state").getJSONObject("token").toString()))
            .put("op", op)
            .put("payload", payload)
        // pendingId is set and the pending view published before sending, so the reply that clears
        // it can never be missed.
        pendingId = commandId
        publish(
            value.copy(
                pending = true,
                advice = "等待确认",
                candidates = emptyList(),
                adviceFailed = false,
                modelSha256 = "",
                hud = null,
            )
        )
        val type = if (platform) "ddz_platform_command" else "ddz_command"
        val message = JSONObject().put("type", type).put("command", command)
        observationId?.let { message.put("observationId", it) }
        val accepted = socket?.send(message.toString()) == true
        if (!accepted) {
            // Sending failed, so the epoch is still the current one and lost can act on it.
            lost(serial)
            return
        }
        val observed = serial
        // No receipt within 10 s counts as a lost connection, and the command is not resent.
        scheduler.later(10_000) {
            if (current(observed) && pendingId == commandId) lost(observed)
        }
    }

    /**
     * Video may start only when the server offers it and reports idle; the next frames wait for a
     * fresh keyframe.
     */
    fun startVideo() {
        check(value.connected && value.video.available && value.video.status == "idle") { "请先连接支持画面辅助的服务" }
        waitingKeyframe = true
        videoBacklogAt = null
        if (socket?.send("""{"type":"video_start"}""") != true) lost(serial)
    }

    /**
     * Resets the keyframe wait even when nothing is sent, so a later start begins cleanly.
     */
    fun stopVideo() {
        waitingKeyframe = true
        if (value.connected && value.video.available) {
            socket?.send("""{"type":"video_stop"}""")
        }
    }

    /**
     * Asks the server to resume automatic recognition for the current session, generation and
     * state token; it needs capturing video and no pending command.
     */
    fun resumeRecognition() {
        check(value.connected && value.automatic && value.video.status == "capturing" && !value.pending) { "请连接自动识别服务、开始画面上传，并等待上一条确认完成" }
        check(value.ruleSetSupported) { DdzRuleSets.unsupportedNotice(value.ruleSetId) }
        val snapshot = checkNotNull(snapshot)
        val message = JSONObject()
            .put("type", "resume_recognition")
            .put("sessionId", sessionId)
            .put("generation", generation)
            .put("expected", JSONObject(snapshot.getJSONObject("state").getJSONObject("token").toString()))
        if (socket?.send(message.toString()) != true) lost(serial)
    }

    fun dropVideoFrame() {
        waitingKeyframe = true
        requestVideoKeyframe()
    }

    /**
     * Sets the keyframe wait and asks the encoder for a keyframe at most once per 500 ms. For
     * example, after a request at 1000 ms, one at 1300 ms is skipped and one at 1500 ms goes
     * through.
     */
    private fun requestVideoKeyframe() {
        waitingKeyframe = true
        val now = scheduler.nowMs()
        if (lastKeyframeRequest != Long.MIN_VALUE && now - lastKeyframeRequest < 500) return
        lastKeyframeRequest = now
        keyframeObserver?.invoke()
    }

    /**
     * Drops frames unless connected and capturing. The sequence counts every offered frame,
     * dropped ones included, so the server sees gaps where frames were dropped.
     */
    fun sendVideo(frame: EncodedFrame) {
        if (!value.connected || value.video.status != "capturing") return
        val sequence = ++videoSeq
        val socket = socket ?: return
        // Over 2 MiB queued, frames are dropped and a keyframe requested; if the backlog lasts 10
        // s, for example from t=0 to t=10000 ms, the connection is treated as lost.
        if (socket.queueSize() > 2 * 1024 * 1024) {
            val now = scheduler.nowMs()
            if (videoBacklogAt == null) {
                videoBacklogAt = now
            }
            if (now - videoBacklogAt!! >= 10_000) {
                lost(serial)
                return
            }
            dropVideoFrame()
            return
        }
        // Any frame seen under the limit ends the backlog period.
        videoBacklogAt = null
        if (waitingKeyframe) {
            // The first frame after a wait must be a keyframe that carries parameter sets, or the
            // stream could not be decoded from it.
            if (!frame.keyframe || !frame.parameterSets) {
                requestVideoKeyframe()
                return
            }
            waitingKeyframe = false
        }
        val packet = CPV1.videoPacket(sequence, frame).toByteString()
        if (!socket.send(packet)) lost(serial)
    }

    /**
     * Only asks for new advice when the last advice failed and no command is pending; otherwise it
     * is a no-op.
     */
    fun retryAdvice() {
        if (value.connected && !value.pending && value.adviceFailed) {
            socket?.send("""{"type":"retry_advice"}""")
        }
    }

    /**
     * Accepts only integral JSON numbers; a value such as 1.0 or "1" fails, and a missing key
     * throws from get.
     */
    private fun JSONObject.integer(key: String): Long {
        val item = get(key)
        require(item is Int || item is Long)
        return (item as Number).toLong()
    }

    /**
     * Accepts only a real JSON boolean; the string "true" fails.
     */
    private fun JSONObject.bool(key: String): Boolean {
        val item = get(key)
        return item as? Boolean ?: error("Invalid flag")
    }

    /**
     * Validates one text message and then either delivers an archive page or builds and publishes
     * a new view. Any failed check throws, which the listener turns into stop.
     */
    private fun receive(text: String) {
        // The size limit counts UTF-8 bytes, so at most 262144 bytes.
        require(text.toByteArray(Charsets.UTF_8).size <= 262_144)
        val data = JSONObject(text)
        require(data.integer("schema") == wireSchema.toLong() && data.getString("game") == "ddz" && data.getString("mode") == "manual")
        require(accountMachine == null || data.getString("platformName") == "wlsc")
        // Archive replies must match the connected durable session and generation. They share the
        // sequence counter with updates, so an archive reply older than the last update is
        // dropped.
        if (data.getString("type") == "ddz_archives") {
            require(value.connected && value.durable && data.getString("sessionId") == sessionId && data.integer("generation") == generation)
            val response = data.integer("sequence")
            require(response > 0)
            if (response <= sequence) return
            sequence = response
            val rows = data.getJSONArray("items")
            require(rows.length() <= 10)
            val next = data.integer("nextBefore")
            // The next cursor lies between 0 and 256.
            require(next in 0L..<257L)
            val items = List(rows.length()) { index ->
                val item = rows.getJSONObject(index)
                val presentation = item.getJSONObject("presentation")
                val facts = presentation.getJSONObject("business")
                // Platform data in archives is parsed only when the welcome enabled platform
                // operations; otherwise an empty platform view is compared against the business
                // facts.
                val platform = if (platformOperations) {
                    DdzPlatformView.parse(item.getJSONObject("platform"), item.getString("roundId"), archive = true)
                } else {
                    DdzPlatformView()
                }
                // Each archived round must agree with its platform view: same report status, same
                // report text when the platform is available, and a confirmed settlement for
                // anything submitted.
                require(facts.getString("reportStatus") == platform.reportStatus)
                require(!platform.available || facts.getString("reportText") == platform.report)
                require(platform.reportStatus == "not_submitted" || facts.bool("settlementConfirmed"))
                val history = presentation.getJSONArray("history")
                require(history.length() <= 162)
                val evidence = item.optJSONArray("videoEvidence")
                require(evidence == null || evidence.length() <= 20)
                val evidenceText = if (evidence == null || evidence.length() == 0) "" else "画面证据（服务端保存）：\n${List(evidence.length()) { index ->
                    val record = evidence.getJSONObject(index)
                    "${record.getString("recordingId")} · 识别 ${record.getInt("observations")} 次 · 确认 ${record.getInt("confirmations")} 次"
                }.joinToString("\n")}"
                DdzArchivedRound(
                    roundId = item.getString("roundId"),
                    status = presentation.getString("status"),
                    details = listOf(
                        presentation.getString("status"),
                        facts.getString("summary"),
                        facts.getString("settlementSummary"),
                        facts.getString("reportText"),
                        platform.fee,
                        evidenceText,
                        "已确认动作：",
                        List(history.length()) { history.getString(it) }.joinToString("\n"),
                    ).joinToString("\n\n"),
                )
            }
            val page = DdzArchivePage(items, next.toInt())
            // The page is parsed and the sequence advanced in any case, but it is delivered only
            // to the request still awaited.
            if (waitingArchive && data.integer("requestId") == archiveRequest) {
                waitingArchive = false
                archivesObserver?.invoke(page)
            }
            return
        }
        // A welcome is accepted only before connection and an update only after it, so a second
        // welcome or an early update is a protocol error.
        val welcome = data.getString("type") == "ddz_manual_welcome"
        require(welcome != value.connected)
        require(welcome || data.getString("type") == "ddz_update")
        val root = data.getJSONObject("snapshot")
        require(root.integer("schema") == 1L && root.getString("game") == "ddz")
        val nextRuleSetId = root.getString("ruleSetId")
        require(DdzRuleSets.wellFormed(nextRuleSetId))
        // A well-formed but unsupported rule set is still accepted; the view then shows a notice
        // and turns off commit, undo and advice.
        val supportedRuleSet = nextRuleSetId in DdzRuleSets.accepted
        val nextSessionId = root.getString("sessionId")
        val nextGeneration = root.integer("generation")
        require(nextSessionId.isNotBlank() && nextGeneration > 0)
        var nextDurable = value.durable
        if (welcome) {
            val capabilities = data.getJSONObject("capabilities")
            // The server's video and auto-recognize support must match exactly what was requested;
            // an absent flag counts as false.
            require(capabilities.bool("manual") && capabilities.bool("video") == videoRequested)
            require(capabilities.bool("modelValues"))
            require(
                (if (capabilities.has("autoRecognize")) capabilities.bool("autoRecognize") else false)
                    == automaticRequested,
            )
            businessFacts = if (capabilities.has("businessFacts")) capabilities.bool("businessFacts") else false
            nextDurable = if (capabilities.has("durableSessions")) capabilities.bool("durableSessions") else false
            platformOperations = if (capabilities.has("platformOperations")) capabilities.bool("platformOperations") else false
            // Platform operations require business facts and durable sessions, and account mode
            // requires all three.
            require(!platformOperations || (businessFacts && nextDurable))
            require(accountMachine == null || (platformOperations && businessFacts && nextDurable))
            val acceptedGameApp = if (data.has("gameApp")) data.getString("gameApp") else null
            acceptedGameApp?.let {
                require(it in DdzGameApp.ids && (gameAppRequested == null || it == gameAppRequested))
            }
            // With video on, the game app is the server's echo, or the requested one if the server
            // sent none; it counts as confirmed only when echoed.
            gameApp = if (!videoRequested) "" else acceptedGameApp ?: gameAppRequested ?: ""
            gameAppConfirmed = videoRequested && acceptedGameApp != null
            // The table counts as confirmed only when it was declared and the server echoed it;
            // unsupported flags only count for a confirmed table.
            tableConfirmed = tableRequested.declared && tableEcho(data)
            sceneUnsupported = tableConfirmed && data.has("sceneUnsupported") && data.bool("sceneUnsupported")
            modeUnsupported = tableConfirmed && data.has("modeUnsupported") && data.bool("modeUnsupported")
            // A new session must not claim to be resumed, and a resume must keep the same id and
            // say resumed.
            if (sessionId.isEmpty()) {
                require(!data.bool("resumed"))
            } else {
                require(sessionId == nextSessionId && data.bool("resumed"))
            }
            // With a stored floor of 5, a resumed welcome at generation 5 is rejected and one at 6
            // accepted.
            if (sessionId.isNotEmpty()) require(nextGeneration > minimumGeneration)
            if (durableResume) require(nextDurable)
        } else {
            // Updates may not change session, generation or rule set; only a new connection and
            // welcome can.
            require(nextSessionId == sessionId && nextGeneration == generation && nextRuleSetId == ruleSetId)
            require(!videoRequested || !data.has("gameApp") || data.getString("gameApp") == gameApp)
            // Called only for its checks; its result does not change the confirmed flag after the
            // welcome.
            if (tableRequested.declared) tableEcho(data)
        }
        val response = data.integer("sequence")
        require(response > 0)
        // connect resets sequence to 0 and sequence must be positive, so a welcome always passes;
        // only repeated or stale updates are dropped here, after full validation.
        if (response <= sequence) return
        val state = root.getJSONObject("state")
        val token = state.getJSONObject("token")
        val tokenRevision = token.integer("revision")
        val round = token.getString("roundId")
        require(tokenRevision >= 0 && round.isNotBlank())
        val actor = state.integer("actor")
        require(actor in 0L..2L)
        val seat = state.integer("mySeat")
        require(seat in 0L..2L)
        val presentation = data.getJSONObject("presentation")
        val advice = data.getJSONObject("advice")
        require(advice.getString("status") in listOf("idle", "thinking", "ready", "error"))
        var candidates = emptyList<DdzCandidate>()
        var nextModelSHA256 = ""
        // Advice is parsed only when ready and the rule set is supported; otherwise there are no
        // candidates and no model hash.
        if (advice.getString("status") == "ready" && supportedRuleSet) {
            val result = advice.getJSONObject("result")
            val resultToken = result.getJSONObject("token")
            // Seat 0 maps to landlord, 1 to landlord_up and 2 to landlord_down; the result and the
            // model must both name that role.
            val role = listOf("landlord", "landlord_up", "landlord_down")[seat.toInt()]
            require(result.getString("type") == "ddz_model_values")
            require(result.integer("schema") == 1L && result.getString("game") == "ddz" && result.getString("role") == role)
            // Advice must belong to this exact snapshot: same session, generation, round and
            // revision.
            require(result.getString("sessionId") == nextSessionId && result.integer("generation") == nextGeneration)
            require(resultToken.getString("roundId") == round && resultToken.integer("revision") == tokenRevision)
            require(result.getString("policy") == "model_value" && result.getString("scoreSemantics") == "raw_action_value")
            val model = advice.getJSONObject("model")
            nextModelSHA256 = model.getString("sha256")
            require(model.getString("role") == role)
            require(model.getString("precision") == "FP32")
            require(Regex("[0-9a-f]{64}").matches(nextModelSHA256))
            val ranked = result.getJSONArray("candidates")
            // One to four ranked candidates with distinct indices below candidateCount. For
            // example, with a count of 10, indices 0, 3, 3 fail on the duplicate.
            require(ranked.length() in 1..4)
            val candidateCount = result.integer("candidateCount")
            require(candidateCount >= ranked.length())
            val indices = mutableSetOf<Long>()
            candidates = List(ranked.length()) { index ->
                val candidate = ranked.getJSONObject(index)
                val candidateIndex = candidate.integer("index")
                require(candidateIndex in 0..<candidateCount)
                require(indices.add(candidateIndex))
                val score = ((candidate.get("score") as? Number)?.toDouble() ?: error("Invalid score"))
                require(score.isFinite())
                DdzCandidate(candidate.getString("text"), score)
            }
        }
        val autoStatus = if (automaticRequested) "云端自动识别与建议" else "人工确认"
        val unsupportedNotice = if (supportedRuleSet) "" else DdzRuleSets.unsupportedNotice(nextRuleSetId)
        var status = if (welcome && data.getBoolean("resumed")) "连接恢复 · $autoStatus，请核对牌局；未自动重发操作" else "已连接 · $autoStatus"
        if (nextRuleSetId != DdzRuleSets.STANDARD && supportedRuleSet) status += " · ${DdzRuleSets.label(nextRuleSetId)}"
        val receipt = data.optJSONObject("receipt")
        // Only the receipt for the pending command clears it; a failed receipt replaces the status
        // with the server's error message.
        if (receipt != null && receipt.getString("commandId") == pendingId) {
            pendingId = null
            if (!receipt.bool("ok")) {
                status = "未确认：${receipt.getJSONObject("error").getString("message")}"
            }
        }
        if (!supportedRuleSet) status = unsupportedNotice
        val history = presentation.getJSONArray("history")
        // Platform data is forbidden unless platform operations were enabled.
        require(platformOperations || !data.has("platform"))
        val platform = if (platformOperations) {
            DdzPlatformView.parse(data.getJSONObject("platform"), round, tokenRevision)
        } else {
            DdzPlatformView()
        }
        // No HUD while video is off or a command is pending; otherwise it must exist and match
        // this generation.
        val hud = if (!videoRequested || pendingId != null) {
            null
        } else {
            HUDFrame.parse(data.getJSONObject("hud")).also {
                val hudData = data.getJSONObject("hud")
                require(hudData.integer("gen") == nextGeneration && it.text.length <= 256 && it.detail.length <= 512)
            }
        }
        val next = DdzView(
            active = true,
            connected = true,
            pending = pendingId != null,
            message = status,
            started = state.bool("started"),
            canCommit = supportedRuleSet && presentation.bool("canCommit"),
            canUndo = supportedRuleSet && presentation.bool("canUndo"),
            actor = actor.toInt(),
            hand = presentation.getString("hand"),
            target = presentation.getString("target"),
            remaining = presentation.getString("remaining"),
            status = presentation.getString("status"),
            history = List(history.length()) { history.getString(it) },
            advice = when {
                // A pending command outranks the unsupported notice, which outranks the server's
                // advice text.
                pendingId != null -> "等待确认"
                !supportedRuleSet -> unsupportedNotice
                else -> advice.getString("text")
            },
            candidates = if (pendingId == null) candidates else emptyList(),
            modelSha256 = if (pendingId == null) nextModelSHA256 else "",
            adviceFailed = supportedRuleSet && advice.getString("status") == "error",
            roundId = round,
            revision = tokenRevision,
            sessionId = nextSessionId,
            generation = nextGeneration,
            durable = nextDurable,
            automatic = automaticRequested,
            platform = platform,
            business = if (businessFacts) DdzBusinessView.parse(root, presentation, round, platform) else DdzBusinessView(),
            video = if (videoRequested) DdzVideoView.parse(data.getJSONObject("video"), round, tokenRevision) else DdzVideoView(),
            capture = if (videoRequested) {
                // Capture settings come only from the welcome; updates keep the previous ones.
                if (welcome) CaptureSettings.parse(data.getJSONObject("capture"))
                else value.capture
            } else null,
            hud = if (hud != null && !supportedRuleSet) HUDFrame(unsupportedNotice, "waiting", gen = nextGeneration) else hud,
            gameScene = tableRequested.scene ?: "",
            gameMode = tableRequested.mode ?: "",
            gameApp = gameApp,
            gameAppConfirmed = gameAppConfirmed,
            tableConfirmed = tableConfirmed,
            sceneUnsupported = sceneUnsupported,
            modeUnsupported = modeUnsupported,
            ruleSetId = nextRuleSetId,
            ruleSetSupported = supportedRuleSet,
        )
        // Each durable welcome stores the new resume point; if saving fails the session stops,
        // because a later reconnect could not resume it.
        if (welcome && nextDurable) {
            val store = sessions
            if (store != null) {
                try {
                    store.save(endpoint, resumeScope, DdzResumePoint(nextSessionId, nextGeneration))
                } catch (_: Exception) {
                    stop("会话恢复信息无法安全保存，已断开；请检查本机存储")
                    return
                }
                durableResume = true
            }
        }
        if (welcome) {
            DiagLog.log(
                "ddz",
                "会话 ${nextSessionId.take(8)} generation=$nextGeneration gameApp=${this.gameApp} resumed=${data.optBoolean("resumed")}" +
                    (if (tableRequested.declared) " table=${tableRequested.scene}/${tableRequested.mode} confirmed=${this.tableConfirmed}" else "") +
                    (if (nextRuleSetId != DdzRuleSets.STANDARD) " ruleSet=$nextRuleSetId supported=$supportedRuleSet" else ""),
            )
            ClientState.lastSessionID = nextSessionId
        }
        // Client state is committed only after every check and the save have passed, so a rejected
        // message leaves it untouched; publish comes last so observers see matching fields.
        snapshot = JSONObject(root.toString())
        sessionId = nextSessionId
        generation = nextGeneration
        minimumGeneration = nextGeneration
        sequence = response
        retries = 0
        ruleSetId = nextRuleSetId
        publish(next)
        // The keyframe is requested after publishing, when the view reports that the server needs
        // one.
        if (next.video.needKeyframe) requestVideoKeyframe()
    }

    /**
     * Returns false when neither table key is present; otherwise both echoed values must equal the
     * requested scene and mode, with absent or null read as null.
     */
    private fun tableEcho(data: JSONObject): Boolean {
        if (!data.has("gameScene") && !data.has("gameMode")) return false
        require(data.tableEchoed("gameScene") == tableRequested.scene && data.tableEchoed("gameMode") == tableRequested.mode)
        return true
    }

    /**
     * An absent or null key yields null and a non-string value throws.
     */
    private fun JSONObject.tableEchoed(key: String): String? =
        if (!has(key) || isNull(key)) null else get(key) as? String ?: error("Invalid $key")
}
