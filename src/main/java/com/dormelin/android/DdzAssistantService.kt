package com.dormelin.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock

/**
 * Foreground capture service of the DDZ assistant: takes the request that DdzAssistantActivity
 * left in DdzAssistantBridge, connects a DdzClient through it, streams the screen once the server
 * asks for video, and shows the advice in DdzAssistantHUD.
 */
class DdzAssistantService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private val stateOwner = Any()
    private lateinit var settings: AppSettings
    private lateinit var hud: DdzAssistantHUD
    private lateinit var thread: HandlerThread
    private lateinit var worker: Handler
    private val latency = DdzLatency { DiagLog.log("ddz", it) }

    private var request: DdzAssistantBridge.Request? = null
    private var consent: Intent? = null
    private var client: DdzClient? = null
    private var projection: MediaProjection? = null
    private var encoder: ScreenEncoder? = null
    // Capture settings the encoder runs with; null while no video is encoded.
    private var encoding: CaptureSettings? = null
    private var videoAsked = false
    // True while a platform switch stops the old connection, so its stop does not end the service.
    private var switching = false
    private var started = false
    @Volatile
    private var stopping = false
    @Volatile
    private var destroyed = false

    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() = finish("录屏已停止")
    }

    override fun onCreate() {
        super.onCreate()
        settings = AppSettings(this)
        DiagLog.init(filesDir)
        hud = DdzAssistantHUD(this, { app -> worker.post { select(app) } }, { finish("录屏已停止") })
        thread = HandlerThread("ddz-assistant-capture").apply { start() }
        worker = Handler(thread.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                finish("录屏已停止")
                return START_NOT_STICKY
            }
            ACTION_SELECT_GAME -> {
                val app = intent.getStringExtra(EXTRA_GAME_APP)
                if (started && app != null) worker.post { select(app) } else if (!started) stopSelf()
                return START_NOT_STICKY
            }
        }
        if (started || stopping || destroyed) return START_NOT_STICKY
        started = true
        // Taken at once, so teardown hands the bridge slot and the page's operation claim back.
        val request = DdzAssistantBridge.request ?: run {
            stopSelf()
            return START_NOT_STICKY
        }
        this.request = request
        if (!ClientState.claimCapture(stateOwner)) {
            stopSelf()
            return START_NOT_STICKY
        }
        consent = if (Build.VERSION.SDK_INT >= 33) {
            intent?.getParcelableExtra(EXTRA_CONSENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra<Parcelable>(EXTRA_CONSENT) as? Intent
        }
        if (consent == null) {
            finish("请重新授权屏幕录制")
            return START_NOT_STICKY
        }
        if (!request.valid()) {
            finish("账号或设备状态已变化，请重新开始")
            return START_NOT_STICKY
        }
        try {
            ApiCompat.startMediaProjectionForeground(this, NOTIFICATION_ID, notification())
        } catch (exception: Exception) {
            captureFailure("foregroundSetup", "", exception)
            finish("无法开始录屏，请检查系统权限")
            return START_NOT_STICKY
        }
        ClientState.updateCapture(stateOwner) {
            it.copy(running = true, captureBusiness = GameBusiness.DDZ, stopping = false, streaming = false,
                failed = false, connection = "连接中", hud = HUDFrame("连接中", "netDown"), advice = "")
        }
        worker.post {
            if (destroyed || stopping) return@post
            val scheduler = object : Scheduler {
                override fun post(action: () -> Unit) {
                    worker.post { if (!destroyed && !stopping) action() }
                }

                override fun later(delayMs: Long, action: () -> Unit) {
                    worker.postDelayed({ if (!destroyed && !stopping) action() }, delayMs)
                }

                override fun nowMs(): Long = SystemClock.elapsedRealtime()
            }
            // Resume points are kept per account; without a readable account none are kept.
            val account = runCatching { AccountStore(CredentialStore(this)).load(settings.v8Endpoint) }.getOrNull()
            val sessions = account?.let { DdzSessionStore(CredentialStore(this), settings.v8Endpoint, it.token, settings.machineID) }
            val client = DdzClient(scheduler, sessions = sessions)
            client.captureObserver = { view -> onView(view) }
            client.keyframeObserver = { encoder?.requestKeyframe() }
            this.client = client
            connect(client, settings.ddzGameApp)
        }
        return START_NOT_STICKY
    }

    private fun connect(client: DdzClient, app: String) {
        try {
            checkNotNull(request).connect(client, app, settings.ddzTable(app))
        } catch (exception: Exception) {
            DiagLog.log("ddz", "连接失败 ${exception.javaClass.simpleName} ${exception.message ?: ""}")
            finish(exception.message ?: "无法连接斗地主服务")
        }
    }

    // SELECT_GAME: the running client reconnects with the new platform and its table.
    private fun select(app: String) {
        val client = client ?: return
        if (destroyed || stopping) return
        switching = true
        client.stop("正在切换平台")
        switching = false
        stopVideo()
        connect(client, app)
    }

    private fun onView(view: DdzView) {
        if (!view.active) {
            if (!switching) finish(view.message)
            return
        }
        val frame = ddzHud(view)
        publish {
            it.copy(connection = view.message, streaming = view.video.status == "capturing", hud = frame, advice = view.advice)
        }
        main.post {
            if (destroyed || stopping) return@post
            runCatching { hud.show(view.gameApp.ifEmpty { settings.ddzGameApp }, frame, false, view.connected) }
                .onSuccess { latency.shown(frame.text, frame.state, view.video.observation?.ptsMs, System.currentTimeMillis()) }
                .onFailure { finish(it.message ?: "请允许悬浮窗权限") }
        }
        if (!view.connected) {
            stopVideo()
            return
        }
        // The server offers video after the welcome; the encoder follows its capture settings.
        if (view.video.available && view.video.status == "idle" && !videoAsked) {
            videoAsked = true
            runCatching { client?.startVideo() }.onFailure { finish(it.message ?: "无法开始画面上传") }
        }
        val capture = view.capture
        if (view.video.status == "capturing" && capture != null && capture != encoding) startEncoder(capture)
    }

    private fun startEncoder(capture: CaptureSettings) {
        try {
            val media = projection ?: getSystemService(MediaProjectionManager::class.java)
                .getMediaProjection(Activity.RESULT_OK, checkNotNull(consent))
                .also {
                    it.registerCallback(projectionCallback, worker)
                    projection = it
                }
            // The encoder and its relay are made once; later starts only retune the encoder.
            val encoder = encoder ?: run {
                val relay = DdzFrameRelay(
                    post = { task -> worker.post { if (!destroyed && !stopping) task() } },
                    emit = { frame ->
                        latency.captured(frame.ptsMs, frame.wallMs)
                        client?.sendVideo(frame)
                    },
                    dropped = { client?.dropVideoFrame() },
                )
                ScreenEncoder(
                    projection = media,
                    handler = worker,
                    densityDpi = resources.displayMetrics.densityDpi,
                    onFrame = { frame -> if (!destroyed && !stopping) relay.offer(frame) },
                    onError = { message -> finish(message) },
                    requestedPath = settings.capturePath,
                    maximumLongEdge = DdzCaptureLimits.MAXIMUM_LONG_EDGE,
                    maximumPixels = DdzCaptureLimits.MAXIMUM_PIXELS,
                )
            }.also { encoder = it }
            encoding = capture
            val (width, height) = ApiCompat.screenSize(this)
            encoder.start(capture, width, height)
        } catch (exception: Exception) {
            captureFailure("projectionSetup", "", exception)
            finish("无法启动录屏，请重新授权后再试")
        }
    }

    private fun stopVideo() {
        videoAsked = false
        encoding = null
        latency.reset()
        encoder?.pause()
    }

    private fun publish(change: (ClientSnapshot) -> ClientSnapshot) {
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
        DiagLog.log("ddz", "停播:$message")
        stopping = true
        ClientState.updateCapture(stateOwner) {
            it.copy(running = false, stopping = true, connection = message, hud = HUDFrame(message, "idle"), advice = "")
        }
        hud.hide()
        stopSelf()
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "斗地主录屏", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, DdzAssistantActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, DdzAssistantService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(Brand.notificationIcon)
            .setColor(Brand.notificationColor)
            .setContentTitle("斗地主录屏助手正在录屏")
            .setContentText("点停止可结束录屏")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "停止录屏", stop).build())
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        destroyed = true
        stopping = true
        hud.hide()
        ClientState.updateCapture(stateOwner) {
            if (it.stopping) it else it.copy(running = false, stopping = true, connection = "录屏已停止",
                hud = HUDFrame("录屏已停止"), advice = "")
        }
        // The page handed its operation claim over with the request; it ends with the service.
        request?.let {
            if (DdzAssistantBridge.request === it) DdzAssistantBridge.request = null
            ClientState.releaseOperation(it.owner)
        }
        worker.post {
            runCatching { client?.stop() }
            client = null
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
        const val ACTION_STOP = "com.dormelin.android.DDZ_ASSISTANT_STOP"
        const val ACTION_SELECT_GAME = "com.dormelin.android.DDZ_ASSISTANT_SELECT_GAME"
        const val EXTRA_GAME_APP = "gameApp"
        const val EXTRA_CONSENT = "consent"
        private const val CHANNEL = "ddz_capture"
        private const val NOTIFICATION_ID = 2
    }
}
