package com.dormelin.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject
import java.util.concurrent.Executors

// The launcher: sign-in, game lobby, the holdem panel with capture, and the log report.
class MainActivity : Activity() {
    private companion object {
        // Request codes; 0 means no system step is waiting.
        const val OVERLAY = 901
        const val NOTIFICATIONS = 902
        const val PROJECTION = 903
        const val HUD_OVERLAY = 904
        const val DEFAULT_LOGIN_MESSAGE = "使用邮箱验证码登录"
    }

    private val main = Handler(Looper.getMainLooper())
    private val network = Executors.newSingleThreadExecutor()
    private val observer: (ClientSnapshot) -> Unit = { snapshot ->
        if (::content.isInitialized) {
            // A token change (sign-in elsewhere, a rejected token) or an open set held back
            // during capture redraws the page; everything else updates in place.
            if (snapshot.v8Token != renderedToken || OpenPlatforms.state.apply(snapshot.running)) render()
            else updateDynamic(snapshot)
        }
    }
    private lateinit var ui: Ui
    private lateinit var settings: AppSettings
    private lateinit var accounts: AccountStore
    private lateinit var sync: OpenPlatformSync
    private lateinit var scroll: ScrollView
    private lateinit var content: LinearLayout
    private lateinit var chips: FlowRow
    private lateinit var live: LinearLayout
    private var startButton: Button? = null
    private var retryButton: Button? = null
    private var sendButton: Button? = null
    private var loginButton: Button? = null
    private var submitButton: Button? = null
    private val lockedWhileCapturing = mutableListOf<View>()
    private var renderedToken: String? = null
    private var destroyed = false
    private var pending = 0

    private var email = ""
    private var code = ""
    private var loginBusy = false
    private var loginMessage = DEFAULT_LOGIN_MESSAGE
    private var profileLoading = false
    private var profileFailed = false
    private var devices: AccountDevices? = null
    private var logDescription = ""
    private var logDay: String? = null
    private var logBusy = false
    private var logOk = false
    private var logMessage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DiagLog.init(filesDir)
        ui = Ui(this)
        settings = AppSettings(this)
        accounts = AccountStore(CredentialStore(this))
        // A stored, unexpired login is the signed-in state; a failed load reads as no account.
        val stored = runCatching { accounts.load(settings.v8Endpoint) }.getOrNull()?.takeUnless { it.expired() }
        if (stored != null && ClientState.value.v8Token == null) {
            ClientState.update { it.copy(v8Token = stored.token, v8Expiry = stored.expiryMs()) }
        }
        settings.adoptLastGameOnce(ClientState.value.v8Token != null)
        content = ui.vertical(16).apply { setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(28)) }
        scroll = ScrollView(this).apply {
            addView(content)
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    @Suppress("DEPRECATION")
                    view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
                } else {
                    val safe = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime() or
                        WindowInsets.Type.displayCutout())
                    view.setPadding(safe.left, safe.top, safe.right, safe.bottom)
                }
                insets
            }
        }
        setContentView(scroll)
        scroll.requestApplyInsets()
        sync = OpenPlatforms.sync(this)
        sync.onChange = { if (OpenPlatforms.state.apply(ClientState.value.running)) render() }
        sync.refresh(settings.serverBase)
        render()
    }

    override fun onStart() {
        super.onStart()
        ClientState.observe(observer)
    }

    override fun onStop() {
        ClientState.remove(observer)
        super.onStop()
    }

    override fun onDestroy() {
        destroyed = true
        sync.onChange = null
        network.shutdownNow()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // Runs [work] off the main thread and hands its result back, unless the page is gone by then.
    private fun <T> background(work: () -> T, done: (Result<T>) -> Unit) {
        network.execute {
            val result = runCatching(work)
            main.post { if (!destroyed) done(result) }
        }
    }

    private fun failureText(error: Throwable) =
        (error as? LoginFailure)?.message ?: "账号服务暂不可用，请稍后重试"

    private fun loginClient() = LoginClient(Endpoints.loginBase(settings.v8Endpoint))

    private fun watcher(onChange: (String) -> Unit): TextWatcher =
        if (ui.sl) SlFieldTextWatcher(onChange, this) else InputRowTextWatcher(onChange, this)

    private fun field(hint: String, value: String, type: Int, onChange: (String) -> Unit): EditText =
        ui.field(hint, type).apply {
            setText(value)
            addTextChangedListener(watcher(onChange))
        }

    /** Rebuilds the page from the current state. */
    private fun render() {
        val snapshot = ClientState.value
        renderedToken = snapshot.v8Token
        lockedWhileCapturing.clear()
        startButton = null; retryButton = null; sendButton = null; loginButton = null
        scroll.background = GlowDrawable(Theme.BG, if (snapshot.v8Token == null) SlTokens.GLOW_LOGIN else SlTokens.GLOW_PAGE,
            1.2f, 0f, ui.dpf(360f), 1f)
        content.removeAllViews()
        content.addView(ui.row(12).apply {
            addView(ui.brandMark())
            addView(ui.fill(ui.vertical(2).apply {
                addView(ui.label(BuildConfig.APP_NAME, 22f, Theme.TEXT_PRIMARY, true))
                addView(ui.label("v${BuildConfig.VERSION_NAME}", 13f, Theme.DIM))
            }))
        })
        chips = ui.flow(8)
        content.addView(chips)
        content.addView(if (snapshot.v8Token == null) loginCard() else profileCard(snapshot))
        content.addView(lobbyCard())
        if (settings.business == GameBusiness.HOLDEM) content.addView(holdemCard(snapshot))
        content.addView(logCard())
        updateDynamic(snapshot)
    }

    private fun loginCard(): LinearLayout = ui.card().apply {
        addView(ui.sectionHeader(R.drawable.ic_sl_mark, "登录", Theme.ACCENT))
        addView(field("邮箱", email, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) { email = it.trim() })
        addView(field("验证码", code, InputType.TYPE_CLASS_NUMBER) { code = it.trim() })
        addView(ui.row(10).apply {
            sendButton = ui.button("发送验证码", Theme.ACCENT, filled = false) { sendCode() }.also { addView(ui.fill(it)) }
            loginButton = ui.button("登录", Theme.ACCENT) { login() }.also { addView(ui.fill(it)) }
        })
        SlStatus.loginNotice(loginMessage, DEFAULT_LOGIN_MESSAGE)?.let { addView(ui.notice(it)) }
            ?: addView(ui.text(DEFAULT_LOGIN_MESSAGE, 12f))
    }

    private fun profileCard(snapshot: ClientSnapshot): LinearLayout = ui.card().apply {
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(SlTokens.CARD_GLOW_START, Theme.CARD)).apply { cornerRadius = ui.dpf(16f) }
        val name = settings.accountName
        addView(ui.row(12).apply {
            addView(ui.label(AccountText.initial(name), 20f, SlTokens.INK, true).apply {
                gravity = android.view.Gravity.CENTER
                background = ui.bg(SlTokens.CARD_FACE, 12f)
                layoutParams = LinearLayout.LayoutParams(ui.dp(44), ui.dp(44))
            })
            addView(ui.fill(ui.vertical(2).apply {
                addView(ui.label(name.ifEmpty { AccountText.MISSING }, 16f, Theme.TEXT_PRIMARY, true))
                addView(ui.label("有效期 ${AccountText.expiry(snapshot.v8Expiry)}", 13f, Theme.DIM))
            }))
        })
        val gas = snapshot.gas ?: settings.gas.takeIf { settings.gasKnown }
        addView(ui.flow(8).apply {
            addView(ui.chip(StatusText(AccountText.chip(gas, snapshot.cost ?: settings.handCost), Tone.NEUTRAL, R.drawable.ic_sl_bolt)))
            devices?.let { addView(ui.chip(StatusText("设备 ${it.devices.size} 台", Tone.NEUTRAL))) }
        })
        ExpiryNotice.of(snapshot.v8Expiry, System.currentTimeMillis(), true).takeIf { it != ExpiryNotice.None }?.let {
            addView(ui.banner("!", if (it == ExpiryNotice.Expired) Theme.BAD else Theme.AMBER, it.text, ""))
        }
        SlStatus.profile(profileLoading, profileFailed)?.let { addView(ui.notice(it)) }
        SlStatus.loginNotice(loginMessage, DEFAULT_LOGIN_MESSAGE)?.let { addView(ui.notice(it)) }
        addView(ui.row(10).apply {
            addView(ui.fill(ui.button("刷新", Theme.ACCENT, filled = false) { refreshProfile() }))
            addView(ui.fill(ui.button("退出登录", Theme.BAD, filled = false) { signOut() }))
        })
    }

    private fun lobbyCard(): LinearLayout = ui.card().apply {
        addView(ui.sectionHeader(null, "选择游戏", Theme.ACCENT))
        val games = GameCatalog.openGames()
        if (games.isEmpty()) addView(ui.text("暂无开放的游戏", 13f))
        games.forEach { game ->
            val detail = GameCatalog.platforms(game).joinToString(" · ") { it.title }
            addView(ui.gameCard(game.mark, Theme.ACCENT, game.title, detail, settings.lastGame == game, true,
                games.size == 1) {
                settings.business = game
                settings.lastGame = game
                render()
            })
        }
        if (settings.business == GameBusiness.DDZ) {
            addView(ui.textButton("斗地主录屏助手", iconRes = R.drawable.ic_sl_chevron) {
                startActivity(Intent(this@MainActivity, DdzAssistantActivity::class.java))
            })
            addView(ui.textButton("斗地主额度与价格", iconRes = R.drawable.ic_sl_chevron) {
                startActivity(Intent(this@MainActivity, DdzProductActivity::class.java))
            })
        }
    }

    private fun holdemCard(snapshot: ClientSnapshot): LinearLayout = ui.card().apply {
        val platform = settings.platform
        addView(ui.sectionHeader(null, settings.gamePlatformTitle, Theme.ACCENT))
        GameCatalog.platforms(GameBusiness.HOLDEM).forEach { option ->
            val selected = option.key == platform
            addView(ui.optionRow("●", option.title, "", selected, if (selected) "当前" else "切换") {
                runCatching { settings.platform = option.key }
                render()
            }.also { lockedWhileCapturing += it })
        }
        addView(ui.sectionHeader(null, "建议档位", Theme.ACCENT))
        AdviceModel.entries.forEach { model ->
            val pill = when {
                snapshot.adviceState?.active == model -> "生效中"
                settings.adviceModel == model -> if (snapshot.adviceState?.pending == true) "下一手生效" else "已选"
                else -> "选择"
            }
            addView(ui.optionRow("◆", model.title, model.detail, settings.adviceModel == model, pill) {
                settings.adviceModel = model
                sendSettings(JSONObject().put(ClientSettingsWire.ADVICE_MODEL, model.key))
                render()
            })
        }
        if (platform == "wpk") {
            addView(ui.textButton("翻倍倍率 ${SquidManualSettings.text(settings.squidManual.multipliers)}") {
                SquidMultiplierDialog(this@MainActivity, ui, settings.squidManual.multipliers) {
                    settings.squidManual = SquidManualSettings(it)
                    sendSettings(settings.squidManual.putWireFields(JSONObject(), platform))
                    render()
                }.show()
            })
        }
        if (platform == "aa") {
            addView(ui.textButton(settings.aaSquid.logText) {
                AaMultiplierTableDialog(this@MainActivity, ui, settings.aaSquid.multiplierTable) { table ->
                    val old = settings.aaSquid
                    settings.aaSquid = AaSquidSettings(table)
                    sendSettings(settings.aaSquid.changedFields(old))
                    render()
                }.show()
            })
        }
        addView(ui.textButton("牌桌设置示例", iconRes = R.drawable.ic_sl_info) {
            TableSettingsExampleDialog(this@MainActivity, ui, platform == "aa").show()
        })
        startButton = ui.button("", Theme.ACCENT) { toggleCapture() }.also { addView(ui.full(it)) }
        retryButton = ui.button("重新连接", Theme.AMBER, filled = false) {
            startService(Intent(this@MainActivity, CaptureService::class.java).setAction(CaptureService.ACTION_RETRY))
        }.also { addView(ui.full(it)) }
        live = ui.vertical(6).also { addView(it) }
    }

    private fun logCard(): LinearLayout = ui.card().apply {
        addView(ui.sectionHeader(R.drawable.ic_sl_copy, "日志上报", Theme.ACCENT))
        addView(field("问题描述", logDescription, InputType.TYPE_CLASS_TEXT) { logDescription = it })
        val days = DiagLog.availableLogs()
        if (logDay == null) logDay = days.firstOrNull()?.day
        addView(ui.flow(8).apply {
            days.forEach { day ->
                val selected = day.day == logDay
                addView(ui.pill("${DiagLog.shortDay(day.day)} · ${day.bytes / 1024} KB",
                    if (selected) Theme.SELECTED else Theme.DIM, Theme.alpha(if (selected) Theme.SELECTED else Theme.DIM, 0.16)).apply {
                    setOnClickListener { logDay = day.day; render() }
                })
            }
        })
        submitButton = ui.button(if (logBusy) "上报中…" else "上报日志", Theme.ACCENT, filled = false) { submitLog() }
            .also { addView(ui.full(it)) }
        SlStatus.logReport(logMessage, logBusy, logOk)?.let { addView(ui.notice(it)) }
    }

    /** Live state: chips, the capture button, connection and advice; also called as fields change. */
    fun updateDynamic(snapshot: ClientSnapshot) {
        if (!::chips.isInitialized) return
        val overlay = Settings.canDrawOverlays(this)
        chips.removeAllViews()
        chips.addView(ui.chip(SlStatus.capture(snapshot, pending != 0)))
        SlStatus.connection(snapshot)?.let { chips.addView(ui.chip(it)) }
        chips.addView(ui.chip(SlStatus.overlay(overlay)).apply {
            setOnClickListener { if (!overlay) requestOverlay(if (snapshot.running) HUD_OVERLAY else OVERLAY) }
        })
        sendButton?.let { ui.enable(it, !loginBusy && email.isNotEmpty()) }
        loginButton?.let { ui.enable(it, !loginBusy && email.isNotEmpty() && code.isNotEmpty()) }
        submitButton?.let { ui.enable(it, !logBusy && logDescription.isNotBlank()) }
        lockedWhileCapturing.forEach { ui.enable(it, !snapshot.running) }
        val start = startButton ?: return
        start.text = SlStatus.startTitle(snapshot, pending != 0)
        ui.enable(start, !snapshot.stopping && pending == 0 && (snapshot.running || !snapshot.operationInProgress))
        retryButton?.visibility = if (snapshot.running && snapshot.failed) View.VISIBLE else View.GONE
        live.removeAllViews()
        if (snapshot.captureBusiness != GameBusiness.HOLDEM && !snapshot.stopping) return
        live.addView(ui.text(snapshot.connection, 13f, Theme.TEXT_PRIMARY))
        if (snapshot.advice.isNotEmpty()) live.addView(ui.text("建议：${snapshot.advice}", 15f, Theme.HIGHLIGHT, true))
        if (snapshot.guidance.isNotEmpty()) live.addView(ui.notice(StatusText(snapshot.guidance, Tone.WARNING)))
        if (snapshot.gatewayError.isNotEmpty()) live.addView(ui.notice(StatusText(snapshot.gatewayError, Tone.ERROR)))
        if (snapshot.workerStatus.isNotEmpty()) live.addView(ui.text(snapshot.workerStatus, 12f))
        val stats = snapshot.stats
        live.addView(ui.text("已发 ${stats.sent} 帧 · 丢弃 ${stats.dropped} · 延迟 ${stats.rttMs?.let { "${it}ms" } ?: AccountText.MISSING}", 12f))
        live.addView(ui.text("算力 ${AccountText.gas(snapshot.gas)} · ${AccountText.hands(snapshot.gas, snapshot.cost ?: 0)}", 12f))
    }

    private fun sendCode() {
        loginBusy = true
        background({ loginClient().sendVerifyCode(email) }) { result ->
            loginBusy = false
            loginMessage = result.fold({ "验证码已发送至 $email" }, ::failureText)
            render()
        }
    }

    private fun login() {
        loginBusy = true
        val endpoint = settings.v8Endpoint
        val address = email
        val verifyCode = code
        val machineID = settings.machineID
        val platforms = GameCatalog.platforms(GameBusiness.HOLDEM).map { it.key }
        background({
            val client = loginClient()
            val token = client.login(address, verifyCode)
            val name = "${Build.MANUFACTURER} ${Build.MODEL}"
            platforms.forEach { client.bindMachine(token, machineID, name, LogReport.platformName(it)) }
            val info = client.fetchUserInfo(token)
            val list = client.fetchDevices(token)
            val credentials = Credentials(token, address, platforms.toSet(), null, info.expires.takeIf { it > 0 })
            accounts.saveLogin(endpoint, credentials)
            accounts.updateDevices(endpoint, token, machineID, list)
            Triple(credentials, info, list)
        }) { result ->
            loginBusy = false
            result.onSuccess { (credentials, info, list) ->
                saveProfile(info, list)
                code = ""
                loginMessage = "登录成功"
                ClientState.update { it.copy(v8Token = credentials.token, v8Expiry = credentials.expiryMs(), gas = info.gas) }
            }.onFailure { loginMessage = failureText(it) }
            render()
        }
    }

    private fun saveProfile(info: AccountInfo, list: AccountDevices) {
        settings.accountName = info.displayName
        settings.gas = info.gas
        settings.expiresSec = info.expires
        devices = list
    }

    private fun refreshProfile() {
        val token = ClientState.value.v8Token ?: return
        val endpoint = settings.v8Endpoint
        val machineID = settings.machineID
        profileLoading = true
        render()
        background({
            val client = loginClient()
            val list = client.fetchDevices(token)
            accounts.updateDevices(endpoint, token, machineID, list)
            client.fetchUserInfo(token) to list
        }) { result ->
            profileLoading = false
            profileFailed = result.isFailure
            result.onSuccess { (info, list) ->
                saveProfile(info, list)
                ClientState.update { it.copy(gas = info.gas) }
            }
            if ((result.exceptionOrNull() as? LoginFailure)?.code == 401) signOut(failureText(result.exceptionOrNull()!!))
            else render()
        }
    }

    private fun signOut(message: String = "已退出登录") {
        runCatching { accounts.clear(settings.v8Endpoint) }
        settings.clearAccount()
        devices = null
        loginMessage = message
        ClientState.update { it.copy(v8Token = null, v8Expiry = null, gas = null) }
        render()
    }

    private fun submitLog() {
        val platform = if (settings.business == GameBusiness.DDZ) settings.ddzGameApp else settings.platform
        val base = runCatching { Endpoints.loginBase(settings.v8Endpoint) }.getOrDefault("")
        val token = ClientState.value.v8Token.orEmpty()
        val description = logDescription
        val day = logDay
        logBusy = true
        logMessage = "正在上报日志…"
        render()
        background({
            LogReport.submit(base, token, platform, description, ClientState.lastSessionID,
                BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toString(), DiagLog.filesFor(day), day)
        }) { result ->
            logBusy = false
            val error = result.getOrElse { "网络不可达,请稍后重试" }
            logOk = error == null
            logMessage = error ?: "日志已上报，感谢反馈"
            render()
        }
    }

    // A change while capturing reaches the server as a settings message.
    private fun sendSettings(change: JSONObject) {
        val snapshot = ClientState.value
        if (!snapshot.running || snapshot.captureBusiness != GameBusiness.HOLDEM || change.length() == 0) return
        startService(Intent(this, CaptureService::class.java).setAction(CaptureService.ACTION_SETTINGS)
            .putExtra(CaptureService.EXTRA_SETTINGS, change.toString()))
    }

    private fun toggleCapture() {
        val snapshot = ClientState.value
        if (snapshot.running) {
            startService(Intent(this, CaptureService::class.java).setAction(CaptureService.ACTION_STOP))
            return
        }
        if (pending != 0 || snapshot.stopping) return
        if (!Settings.canDrawOverlays(this)) requestOverlay(OVERLAY) else requestNotifications()
        updateDynamic(ClientState.value)
    }

    private fun requestOverlay(requestCode: Int) {
        pending = requestCode
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")), requestCode)
    }

    private fun requestNotifications() {
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            pending = NOTIFICATIONS
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATIONS)
        } else {
            requestProjection()
        }
    }

    private fun requestProjection() {
        pending = PROJECTION
        @Suppress("DEPRECATION")
        startActivityForResult(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(), PROJECTION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grants: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grants)
        // A denied notification permission still moves on to the projection prompt.
        if (requestCode == NOTIFICATIONS && pending == NOTIFICATIONS) requestProjection()
    }

    @Deprecated("Native Activity result")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (pending != requestCode) return
        pending = 0
        when (requestCode) {
            OVERLAY -> if (Settings.canDrawOverlays(this)) requestNotifications()
            HUD_OVERLAY -> if (Settings.canDrawOverlays(this) && ClientState.value.running) {
                startService(Intent(this, CaptureService::class.java).setAction(CaptureService.ACTION_HUD))
            }
            PROJECTION -> if (resultCode == RESULT_OK && data != null) {
                runCatching {
                    startForegroundService(Intent(this, CaptureService::class.java).putExtra(CaptureService.EXTRA_CONSENT, data))
                }.onFailure { DiagLog.log("capture", "无法启动录屏服务 ${it.javaClass.simpleName}") }
            }
        }
        updateDynamic(ClientState.value)
    }
}
