package com.dormelin.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.util.Log
import android.view.Display
import org.json.JSONObject

class CaptureService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private val stateOwner = Any()
    private val observer: (ClientSnapshot) -> Unit = { snapshot ->
        if (ownsState && !destroyed && !stopping && snapshot.running) {
            runCatching { hud.show(snapshot.hud, settings.platform) }
                .onFailure {
                    Log.e("CloudCapture", "stage=hud exception=${it.javaClass.simpleName}")
                    hud.hide()
                    if (snapshot.guidanceTitle != "请允许悬浮窗权限") {
                        ClientState.updateCapture(stateOwner) { current ->
                            current.copy(
                                guidanceTitle = "请允许悬浮窗权限",
                                guidanceDetail = ""
                            )
                        }
                    }
                }
        }
    }

    lateinit var settings: AppSettings

    private lateinit var hud: RemoteHUD
    private lateinit var thread: HandlerThread

    lateinit var worker: Handler
        private set

    private var projection: MediaProjection? = null
    private var uplink: StreamUplink? = null
    private var ownsState = false
    internal var encoder: ScreenEncoder? = null
        private set
    var capture: CaptureSettings? = null
        private set
    private var started = false
    var width = 0
        private set
    var height = 0
        private set
    @Volatile
    var stopping = false
        private set

    @Volatile
    var destroyed = false
        private set

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit

        override fun onDisplayRemoved(displayId: Int) = Unit

        override fun onDisplayChanged(displayId: Int) {
            if (Build.VERSION.SDK_INT < 34 && displayId == Display.DEFAULT_DISPLAY) {
                val (nextWidth, nextHeight) = ApiCompat.screenSize(this@CaptureService)
                resize(nextWidth, nextHeight)
            }
            main.post {
                if (!destroyed && !stopping) hud.resize()
            }
        }
    }

    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            Log.i("CloudCapture", "stage=projectionStopped")
            finish("录屏已停止")
        }

        override fun onCapturedContentResize(width: Int, height: Int) {
            resize(width, height)
        }
    }

    override fun onCreate() {
        super.onCreate()
        settings = AppSettings(this)
        DiagLog.init(filesDir)
        hud = RemoteHUD(this)
        thread = HandlerThread("cloud-poker-ai-capture").apply { start() }
        worker = Handler(thread.looper)
        ClientState.observe(observer)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                finish("录屏已停止")
                return START_NOT_STICKY
            }
            ACTION_SETTINGS -> {
                val payload = runCatching {
                    JSONObject(intent?.getStringExtra(EXTRA_SETTINGS).orEmpty())
                }.getOrNull()
                if (started && payload != null) {
                    worker.post { if (!destroyed) uplink?.updateSettings(payload) }
                } else if (!started) {
                    stopSelf()
                }
                return START_NOT_STICKY
            }
            ACTION_HUD -> {
                observer(ClientState.value)
                if (!started) stopSelf()
                return START_NOT_STICKY
            }
            ACTION_RETRY -> {
                if (started) {
                    worker.post {
                        if (!destroyed) {
                            DiagLog.log("uplink", "用户点重新连接")
                            uplink?.retryNow()
                        }
                    }
                } else {
                    stopSelf()
                }
                return START_NOT_STICKY
            }
        }
        if (started || stopping || destroyed) return START_NOT_STICKY
        if (!ClientState.claimCapture(stateOwner)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        ownsState = true
        started = true
        settings.business.captureBlockReason?.let {
            finish(it)
            return START_NOT_STICKY
        }

        val consent = if (Build.VERSION.SDK_INT >= 33) {
            intent?.getParcelableExtra(EXTRA_CONSENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra<Parcelable>(EXTRA_CONSENT) as? Intent
        }
        if (consent == null) {
            finish("请重新授权屏幕录制")
            return START_NOT_STICKY
        }

        try {
            ApiCompat.startMediaProjectionForeground(this, NOTIFICATION_ID, notification())
            val slot = settings.credentialSlot()
            val credentials = CredentialStore(this).load(slot)
            val platform = settings.platform
            if (credentials == null || !credentials.isBound(platform) || credentials.expired()) {
                throw IllegalStateException("请先登录并绑定设备")
            }
            val serverBase = Endpoints.serverBase(settings.serverBase)
            if (serverBase.isEmpty()) throw IllegalStateException("请先设置服务器")
            val machineId = settings.machineID
            val squidManual = settings.squidManual
            val adviceModel = settings.adviceModel
            val aaSquid = settings.aaSquid

            val streamSettings = ClientSettingsWire.hello(platform, squidManual, adviceModel, aaSquid)
            // Starts from a fresh snapshot rather than copying the previous one.
            ClientState.updateCapture(stateOwner) {
                ClientSnapshot(
                    true,
                    GameBusiness.HOLDEM,
                    false,
                    false,
                    false,
                    false,
                    "连接中",
                    HUDFrame("连接中", "netDown")
                )
            }

            worker.post {
                if (destroyed || stopping) return@post
                try {
                    val size = ApiCompat.screenSize(this)
                    width = size.first
                    height = size.second
                    val media = getSystemService(MediaProjectionManager::class.java)
                        .getMediaProjection(Activity.RESULT_OK, consent)
                    projection = media
                    media.registerCallback(projectionCallback, worker)

                    val encoder = ScreenEncoder(
                        projection = media,
                        handler = worker,
                        densityDpi = resources.displayMetrics.densityDpi,
                        onFrame = { frame -> if (!destroyed && !stopping) uplink?.sendFrame(frame) },
                        onError = { message -> finish(message) },
                        requestedPath = settings.capturePath,
                        headroom = { uplink?.boostHeadroom() == true }
                    )
                    this.encoder = encoder
                    getSystemService(DisplayManager::class.java).registerDisplayListener(displayListener, worker)

                    val scheduler = object : Scheduler {
                        override fun post(action: () -> Unit) {
                            worker.post {
                                if (!destroyed && !stopping) action()
                            }
                        }

                        override fun later(delayMs: Long, action: () -> Unit) {
                            worker.postDelayed({
                                if (!destroyed && !stopping) action()
                            }, delayMs)
                        }

                        override fun nowMs(): Long = SystemClock.elapsedRealtime()
                    }

                    var serverHudReceived = false
                    val link = StreamUplink(
                        scheduler = scheduler,
                        url = "$serverBase/ws/stream",
                        platform = platform,
                        token = credentials.token,
                        machineID = machineId,
                        device = JSONObject()
                            .put("model", Build.MODEL)
                            .put("os", "Android ${Build.VERSION.RELEASE}")
                            .put("name", "${Build.MANUFACTURER} ${Build.MODEL}")
                            .put("app_version", BuildConfig.VERSION_NAME)
                            .put("build", BuildConfig.VERSION_CODE.toString()),
                        listener = object : StreamUplink.Listener {
                            override fun onConnection(text: String, streaming: Boolean) {
                                if (!streaming) {
                                    capture = null
                                    this@CaptureService.encoder?.pause()
                                }
                                serverHudReceived = false
                                DiagLog.log("uplink", "连接状态 $text")
                                publish {
                                    it.copy(
                                        streaming = streaming,
                                        failed = false,
                                        connection = text,
                                        hud = HUDFrame(
                                            if (streaming) "等待服务器状态" else text,
                                            if (streaming) "waiting" else "netDown"
                                        ),
                                        guidanceTitle = "",
                                        guidanceDetail = "",
                                        advice = "",
                                        adviceState = if (streaming) it.adviceState else null
                                    )
                                }
                            }

                            override fun onWelcome(capture: CaptureSettings, serverVersion: String) {
                                this@CaptureService.capture = capture
                                DiagLog.log("uplink", "welcome 服务端 $serverVersion ${capture.fps} fps ${capture.bitrateKbps} kbps")
                                publish {
                                    it.copy(
                                        capture = capture,
                                        serverVersion = serverVersion,
                                        gatewayError = ""
                                    )
                                }
                                this@CaptureService.encoder?.start(capture, width, height)
                            }

                            override fun onKeyframe() {
                                this@CaptureService.encoder?.requestKeyframe()
                            }

                            override fun onMessage(message: JSONObject) {
                                when (message.text("type")) {
                                    "hud" -> {
                                        serverHudReceived = true
                                        publish { it.copy(hud = HUDFrame.parse(message)) }
                                    }
                                    "advice" -> {
                                        val serverHud = serverHudReceived
                                        publish {
                                            it.copy(
                                                hud = adviceHudFallback(it.hud, serverHud, message.text("text")),
                                                advice = message.text("text"),
                                                adviceTransport = message.text("transport")
                                            )
                                        }
                                    }
                                    "guidance" -> {
                                        val payload = message.optJSONObject("guidance") ?: message
                                        publish {
                                            it.copy(
                                                guidanceTitle = payload.text("title"),
                                                guidanceDetail = if (payload.text("title").isEmpty()) "" else payload.text("detail")
                                            )
                                        }
                                    }
                                    "status" -> publish {
                                        it.copy(
                                            workerStatus = listOfNotNull(
                                                message.text("worker").takeIf { value -> value.isNotEmpty() },
                                                message.text("stage").takeIf { value -> value.isNotEmpty() },
                                                message.text("message").takeIf { value -> value.isNotEmpty() }
                                            ).joinToString(" · ")
                                        )
                                    }
                                    "gas" -> {
                                        val gas = message.optInt("gas")
                                        settings.gas = gas
                                        publish { it.copy(gas = gas) }
                                    }
                                    "hand_cost" -> {
                                        val cost = message.optInt("cost")
                                        if (settings.platform == platform) {
                                            settings.handCost = cost
                                        }
                                        publish { it.copy(cost = cost) }
                                    }
                                    "error" -> publish {
                                        it.copy(gatewayError = "${message.text("code")} ${message.text("message")}".trim())
                                    }
                                    "advice_model" -> AdviceModelState.parse(message)?.let { modelState ->
                                        DiagLog.log("advice", "档位 已选=${modelState.selected.key} 本手=${modelState.active.key}")
                                        publish { it.copy(adviceState = modelState) }
                                    }
                                }
                            }

                            override fun onFatal(message: String, auth: Boolean) {
                                if (destroyed || stopping) return
                                DiagLog.log("uplink", "鉴权失效 → 停止录屏 auth=$auth")
                                if (auth) CredentialStore(this@CaptureService).clear(slot)
                                finish(message)
                            }

                            override fun onFailed(code: String, message: String) {
                                capture = null
                                this@CaptureService.encoder?.pause()
                                DiagLog.log("uplink", "连接失败 code=$code $message")
                                publish {
                                    it.copy(
                                        streaming = false,
                                        failed = true,
                                        connection = "连接失败:$code $message",
                                        hud = HUDFrame("云识别连接失败", "out", code),
                                        advice = "",
                                        gatewayError = "$code $message(fatal)"
                                    )
                                }
                            }

                            override fun onStats(stats: UplinkStats) {
                                publish { it.copy(stats = stats) }
                            }
                        },
                        initialSettings = streamSettings
                    )
                    ClientState.lastSessionID = link.sessionID
                    val session = link.sessionID.take(8)
                    val modelKey = settings.adviceModel.key
                    val squidTag = when (platform) {
                        "aa" -> " ${settings.aaSquid.logText}"
                        else -> if (SquidManualSettings.supported(platform)) " ${settings.squidManual.getLogText()}" else ""
                    }
                    DiagLog.log("capture", "开播 平台=$platform 会话=$session 档位=$modelKey$squidTag")
                    publish { it.copy(sessionID = link.sessionID) }
                    if (!destroyed && !stopping) link.start()
                    uplink = link
                } catch (exception: Exception) {
                    captureFailure("projectionSetup", "", exception)
                    finish("无法启动录屏，请重新授权后再试")
                }
            }
        } catch (exception: Exception) {
            captureFailure("foregroundSetup", "", exception)
            finish(
                if (exception is IllegalStateException) {
                    exception.message ?: "无法开始录屏"
                } else {
                    "无法开始录屏，请检查系统权限"
                }
            )
        }
        return START_NOT_STICKY
    }

    fun publish(change: (ClientSnapshot) -> ClientSnapshot) {
        main.post {
            if (!destroyed && !stopping) ClientState.updateCapture(stateOwner, change)
        }
    }

    fun finish(message: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { finish(message) }
            return
        }
        if (destroyed || stopping) return
        DiagLog.log("capture", "停播:$message")
        stopping = true
        ClientState.updateCapture(stateOwner) {
            it.copy(
                running = false,
                stopping = true,
                connection = message,
                hud = HUDFrame(message, "idle"),
                advice = ""
            )
        }
        hud.hide()
        stopSelf()
    }

    private fun resize(nextWidth: Int, nextHeight: Int) {
        if (destroyed || stopping || nextWidth <= 0 || nextHeight <= 0) return
        if (nextWidth == width && nextHeight == height) return
        width = nextWidth
        height = nextHeight
        capture?.let { encoder?.start(it, width, height) }
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "屏幕录制", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, CaptureService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(Brand.notificationIcon)
            .setColor(Brand.notificationColor)
            .setContentTitle("${BuildConfig.APP_NAME} 正在录屏")
            .setContentText("画面上传至你设置的服务器，点停止可结束录屏")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "停止录屏", stop).build())
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        destroyed = true
        stopping = true
        ClientState.remove(observer)
        hud.hide()
        ClientState.updateCapture(stateOwner) {
            if (it.stopping) it else it.copy(
                running = false,
                stopping = true,
                connection = "录屏已停止",
                hud = HUDFrame("录屏已停止"),
                advice = ""
            )
        }
        worker.post {
            runCatching { uplink?.stop() }
            uplink = null
            runCatching { getSystemService(DisplayManager::class.java).unregisterDisplayListener(displayListener) }
            runCatching { encoder?.close() }
            encoder = null
            runCatching { projection?.unregisterCallback(projectionCallback) }
            runCatching { projection?.stop() }
            projection = null
            worker.removeCallbacksAndMessages(null)
            thread.quitSafely()
            ClientState.releaseCapture(stateOwner)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        const val ACTION_RETRY = "com.dormelin.android.RETRY"
        const val ACTION_SETTINGS = "com.dormelin.android.SETTINGS"
        const val ACTION_HUD = "com.dormelin.android.HUD"
        const val ACTION_STOP = "com.dormelin.android.STOP"
        const val EXTRA_CONSENT = "consent"
        const val EXTRA_SETTINGS = "settings"
        private const val CHANNEL = "capture"
        private const val NOTIFICATION_ID = 1
    }
}
