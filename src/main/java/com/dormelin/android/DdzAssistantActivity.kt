/*
 * Runs the page where the user picks a game platform and a table scene or mode, enters a
 * development server address and pairing code when not in account mode, and starts or stops screen
 * capture run by DdzAssistantService. Starting goes through begin(), which validates settings and
 * the account, claims the shared operation in ClientState, and builds a
 * DdzAssistantBridge.Request. Then a chain of steps follows: overlay permission, then notification
 * permission on API 33 and above, then media projection consent. The Setup object is retained
 * across configuration changes and carries the pending step, the request being built and the owner
 * id that holds the claim. On consent the request is published on the bridge, the service gets the
 * consent Intent, and the page finishes.
 */
package com.dormelin.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.security.MessageDigest
import java.util.UUID

// Native Ddz screen-capture assistant page.
@Suppress("DEPRECATION")
class DdzAssistantActivity : Activity() {
    /**
     * Each code is used as the request code for the system call and as the value of Setup.pending.
     * All are nonzero, so pending == 0 means no step is waiting.
     */
    private companion object {
        const val OVERLAY = 801
        const val NOTIFICATIONS = 802
        const val PROJECTION = 803
    }

    /**
     * Holds the state that must outlive a rotation. The owner is random per Setup, so a Setup
     * rebuilt after the process is recreated claims operations under a new id. Only autoAttempted
     * is carried through the saved Bundle.
     */
    private class Setup {
        var pending = 0
        var request: DdzAssistantBridge.Request? = null
        val owner: String = UUID.randomUUID().toString()
        var autoAttempted = false
    }

    /**
     * Kept as a field so onStart and onStop pass the same function instance to observe and remove.
     */
    private val observer: (ClientSnapshot) -> Unit = { render(it) }
    private lateinit var settings: AppSettings
    private lateinit var credentials: CredentialStore
    private lateinit var setup: Setup
    /**
     * Comes from the launching intent; when the extra is absent, the default is whatever
     * DdzAccountConnection.configured returns.
     */
    private var accountMode = false
    private lateinit var address: EditText
    private lateinit var pairing: EditText
    private lateinit var start: Button
    private lateinit var stop: Button
    private var status: TextView? = null
    /**
     * Keyed by platform id, in the order of DdzGameApp.selectableIds, so renderPlatform can
     * restyle every button later.
     */
    private val platformButtons = linkedMapOf<String, Button>()

    // 不指定（null）= 按大厅经典识别。
    private val sceneButtons = linkedMapOf<String?, Button>()
    /**
     * Like sceneButtons, a null key stands for the unspecified option.
     */
    private val modeButtons = linkedMapOf<String?, Button>()
    private var tableBlock: LinearLayout? = null

    override fun onCreate(instance: Bundle?) {
        super.onCreate(instance)
        settings = AppSettings(this)
        credentials = CredentialStore(this)
        // On a rotation the retained Setup comes back with its pending step intact. Otherwise a
        // fresh Setup takes autoAttempted from the saved Bundle, so the automatic start does not
        // run again.
        setup = lastNonConfigurationInstance as? Setup
            ?: Setup().apply { autoAttempted = instance?.getBoolean("autoAttempted") ?: false }
        accountMode = intent.getBooleanExtra(
            "accountConnection",
            DdzAccountConnection.configured("", "wss://api.service.example/api/v1/ws/holdem", settings.v8Endpoint)
        )
        buildPage()
        // In account mode the address stays blank. Otherwise the saved text wins, falling back to
        // the last remembered manual server.
        address.setText(if (accountMode) "" else instance?.getString("address") ?: settings.ddzManualServer)
        if (!accountMode) {
            // Any exception from turning the address into an endpoint or from reading the store is
            // swallowed, and the pairing field is simply left empty.
            runCatching {
                credentials.load(pairingSlot(DdzInput.endpoint(address.text.toString())))?.token
            }.getOrNull()?.let { pairing.setText(it) }
        }
    }

    override fun onStart() {
        super.onStart()
        ClientState.observe(observer)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Starts on its own only once, when launched with captureSetup and there is either an
        // account connection or a pairing code to use. begin() sets autoAttempted, so later
        // resumes do not retry.
        if (intent.getBooleanExtra("captureSetup", false) &&
            !setup.autoAttempted && (accountMode || pairing.text.isNotBlank())
        ) begin()
    }

    override fun onStop() {
        ClientState.remove(observer)
        super.onStop()
    }

    /**
     * Returning the same Setup lets the recreated page match incoming results against
     * setup.pending.
     */
    @Deprecated("Native Activity retention")
    override fun onRetainNonConfigurationInstance(): Any = setup

    /**
     * The address is saved by hand because field() turns off the view's own state saving.
     */
    override fun onSaveInstanceState(out: Bundle) {
        out.putBoolean("autoAttempted", setup.autoAttempted)
        out.putString("address", address.text.toString())
        super.onSaveInstanceState(out)
    }

    override fun onDestroy() {
        // The claim is released only when the page is really going away and the bridge does not
        // hold this page's request. A request handed to the service keeps the claim.
        if (::setup.isInitialized && !isChangingConfigurations && DdzAssistantBridge.request?.owner != setup.owner) {
            ClientState.releaseOperation(setup.owner)
        }
        super.onDestroy()
    }

    private fun buildPage() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(24))
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.rgb(14, 23, 32))
            addView(root)
            // On API 30 and above, system bars, the keyboard and display cutouts are combined, so
            // the fields stay visible above the keyboard. Older versions use the deprecated system
            // window insets. The insets are returned unconsumed.
            setOnApplyWindowInsetsListener { view, insets ->
                if (android.os.Build.VERSION.SDK_INT < 30) {
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom
                    )
                } else {
                    val safe = insets.getInsets(
                        android.view.WindowInsets.Type.systemBars() or
                            android.view.WindowInsets.Type.ime() or
                            android.view.WindowInsets.Type.displayCutout()
                    )
                    view.setPadding(safe.left, safe.top, safe.right, safe.bottom)
                }
                insets
            }
        }
        root.addView(label("斗地主 · 录屏助手", 24f))
        root.addView(
            label(
                "1  游戏平台为 JJ 斗地主\n2  允许悬浮窗和整个屏幕录制，开始录屏后自动接入所选平台\n3  自己打开对应游戏，识别状态与建议显示在悬浮窗（悬浮窗不再有平台按钮）"
            )
        )
        val selector = LinearLayout(this)
        // Each selectable platform gets a button of equal width (width 0, weight 1).
        DdzGameApp.selectableIds.forEach { id ->
            val option = Button(this).apply {
                text = DdzGameApp.label(id)
                isAllCaps = false
                setOnClickListener { choosePlatform(id) }
            }
            platformButtons[id] = option
            selector.addView(option, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        root.addView(selector)

        // 场景/玩法选择，持久化；不指定=按大厅识别。
        tableBlock = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { block ->
            block.addView(label("场景 / 玩法（不指定 = 按大厅经典识别；服务端暂不支持的组合会提示原因）", 13f))
            block.addView(
                choiceRow(
                    listOf<String?>(null) + DdzTable.scenes("hl"),
                    sceneButtons,
                    DdzTable::sceneLabel
                ) { value -> chooseTable(settings.ddzTable().copy(scene = value)) }
            )
            block.addView(
                choiceRow(
                    listOf<String?>(null) + DdzTable.modes("hl"),
                    modeButtons,
                    DdzTable::modeLabel
                ) { value -> chooseTable(settings.ddzTable().copy(mode = value)) }
            )
        }
        root.addView(tableBlock)
        // Runs after tableBlock is set, so the table rows get their check marks. It does not touch
        // address or pairing, which do not exist yet.
        renderPlatform()

        // Both fields are always created because render() enables and disables them. They are only
        // added to the layout outside account mode.
        address = field("开发服务地址")
        pairing = field("开发配对码", secret = true)
        if (!accountMode) {
            root.addView(address)
            root.addView(pairing)
        }
        status = label("").also { root.addView(it) }
        start = Button(this).apply {
            text = "开始录屏"
            isAllCaps = false
            // While this page's capture is running, the button reads "返回游戏" and sends the task to
            // the background instead of starting again.
            setOnClickListener {
                if (DdzAssistantBridge.request != null && ClientState.value.running) moveTaskToBack(true) else begin()
            }
        }
        root.addView(start)
        stop = Button(this).apply {
            text = "停止录屏"
            isAllCaps = false
            setOnClickListener {
                // ACTION_STOP is sent only while some request is published on the bridge.
                // Otherwise the click does nothing.
                if (DdzAssistantBridge.request != null) startService(
                    Intent(this@DdzAssistantActivity, DdzAssistantService::class.java)
                        .setAction(DdzAssistantService.ACTION_STOP)
                )
            }
        }
        root.addView(stop)
        root.addView(
            label(
                "请从发牌前开始采集。录屏会覆盖整个屏幕，使用结束后请停止。助手提供出牌建议，由你操作游戏。",
                13f
            )
        )
        setContentView(scroll)
        scroll.requestApplyInsets()
        // Shows the current state right away. This does not wait for the observer, which is
        // registered only in onStart.
        render(ClientState.value)
    }

    /**
     * Saves the platform, then, if a capture is running, tells the service to switch to it.
     */
    private fun choosePlatform(id: String) {
        settings.ddzGameApp = id
        renderPlatform()
        if (DdzAssistantBridge.request != null && ClientState.value.running) {
            startService(
                Intent(this, DdzAssistantService::class.java)
                    .setAction(DdzAssistantService.ACTION_SELECT_GAME)
                    .putExtra(DdzAssistantService.EXTRA_GAME_APP, id)
            )
        }
    }

    /**
     * Ignored for platforms without table selection. The choice is saved under the current
     * platform, and a running service gets the same ACTION_SELECT_GAME with that unchanged
     * platform.
     */
    private fun chooseTable(choice: DdzTableChoice) {
        val app = settings.ddzGameApp
        if (!DdzTable.selectable(app)) return
        settings.saveDdzTable(app, choice)
        renderPlatform()
        if (DdzAssistantBridge.request != null && ClientState.value.running) {
            startService(
                Intent(this, DdzAssistantService::class.java)
                    .setAction(DdzAssistantService.ACTION_SELECT_GAME)
                    .putExtra(DdzAssistantService.EXTRA_GAME_APP, app)
            )
        }
    }

    // 横向选项条：每项一个按钮，null 代表「不指定」。
    private fun choiceRow(
        options: List<String?>,
        registry: MutableMap<String?, Button>,
        title: (String) -> String?,
        click: (String?) -> Unit,
    ): LinearLayout = LinearLayout(this).apply {
        // Each button is recorded in the registry so markButtons can relabel it. A null option, or
        // a title that returns null, shows "不指定".
        orientation = LinearLayout.HORIZONTAL
        options.forEach { value ->
            val button = Button(this@DdzAssistantActivity).apply {
                text = value?.let(title) ?: "不指定"
                isAllCaps = false
                textSize = 13f
                setOnClickListener { click(value) }
            }
            registry[value] = button
            addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /**
     * The selected platform gets a check mark and a green color. The table block is hidden for
     * platforms where DdzTable.selectable is false, and the stored per-platform choice is marked.
     */
    private fun renderPlatform() {
        val selected = settings.ddzGameApp
        platformButtons.forEach { (id, button) ->
            button.isSelected = id == selected
            button.setTextColor(if (id == selected) Color.rgb(115, 230, 180) else Color.WHITE)
            button.text = (if (id == selected) "✓ " else "") + DdzGameApp.label(id)
        }
        val block = tableBlock ?: return
        block.visibility = if (DdzTable.selectable(selected)) View.VISIBLE else View.GONE
        val choice = settings.ddzTable(selected)
        markButtons(sceneButtons, choice.scene, DdzTable::sceneLabel)
        markButtons(modeButtons, choice.mode, DdzTable::modeLabel)
    }

    /**
     * Rebuilds each label from title, so a check mark never piles up across repeated calls.
     */
    private fun markButtons(registry: Map<String?, Button>, selected: String?, title: (String) -> String?) {
        registry.forEach { (value, button) ->
            button.isSelected = value == selected
            button.setTextColor(if (value == selected) Color.rgb(115, 230, 180) else Color.WHITE)
            val label = value?.let(title) ?: "不指定"
            button.text = if (value == selected) "✓ $label" else label
        }
    }

    /**
     * Status precedence: stopping, then this page's active capture showing the connection text,
     * then a waiting permission step, then idle. Example: running is true but captureBusiness is
     * not DDZ, so active is false and the last branch asks the user to end the other operation.
     */
    private fun render(snapshot: ClientSnapshot) {
        if (status == null) return
        val capture = DdzAssistantBridge.request
        val active = capture != null && snapshot.captureBusiness == GameBusiness.DDZ
        status?.text = when {
            snapshot.stopping -> "正在停止录屏"
            active && snapshot.running -> snapshot.connection
            setup.pending != 0 -> "请完成系统权限授权"
            !snapshot.running -> if (snapshot.operationInProgress && !ClientState.ownsOperation(setup.owner)) {
                "请先结束其他录屏或账号操作"
            } else {
                "准备就绪后开始录屏"
            }
            else -> "请先结束其他录屏或账号操作"
        }
        start.text = if (active && snapshot.running) "返回游戏" else "开始录屏"
        // Start is usable only when nothing is stopping and no step is waiting. It also needs
        // either this page's capture to be running, or nothing running and no operation claimed by
        // another owner.
        start.isEnabled = !snapshot.stopping && setup.pending == 0 &&
            (active && snapshot.running || !snapshot.running &&
                (!snapshot.operationInProgress || ClientState.ownsOperation(setup.owner)))
        stop.isEnabled = active && snapshot.running && !snapshot.stopping
        // Server fields are locked during capture and during the permission steps, so the endpoint
        // cannot change under a pending request.
        address.isEnabled = !snapshot.running && setup.pending == 0
        pairing.isEnabled = address.isEnabled
    }

    /**
     * Guards against double starts: a waiting step, a running or stopping client, or a request
     * already on the bridge.
     */
    private fun begin() {
        if (isFinishing || isDestroyed) return
        if (setup.pending != 0 || ClientState.value.running || ClientState.value.stopping ||
            DdzAssistantBridge.request != null
        ) return
        // Set before validation, so a failed automatic attempt is not retried on the next resume.
        setup.autoAttempted = true
        try {
            check(settings.business == GameBusiness.DDZ) { "请先选择斗地主业务" }
            val accounts = AccountStore(credentials)
            val account = accounts.load(settings.v8Endpoint) ?: error("请先登录")
            check(!account.expired() && account.boundTo(settings.machineID)) { "请先确认账号和设备绑定" }
            check(
                DdzAccountConnection.captureAvailable(
                    false, accountMode, "", "wss://api.service.example/api/v1/ws/holdem", settings.v8Endpoint
                )
            ) { "当前版本尚未配置斗地主服务" }
            // Account mode connects with the account token. Manual mode uses the typed address and
            // pairing code.
            val endpoint = if (accountMode) DdzAccountConnection.endpoint("") else DdzInput.endpoint(address.text.toString())
            val token = if (accountMode) account.token else pairing.text.toString().trim()
            if (!accountMode) {
                // The code must be 32 to 256 characters of printable ASCII without spaces ('!' to
                // '~'). A 31-character code, or one with a space, is rejected.
                require(token.length in 32..256 && token.all { it in '!'..'~' }) { "请填写完整配对码" }
            }
            // Plain values are copied out so the request lambdas hold no reference to this page.
            val accountServer = settings.v8Endpoint
            val accountToken = account.token
            val machineID = settings.machineID
            val connectionAccount = accountMode
            val owner = setup.owner
            val appContext = applicationContext
            // The claim is taken only after the checks pass. Any later throw reaches fail(), which
            // releases it.
            check(ClientState.claimOperation(owner)) { "请等待其他操作结束" }
            // The pairing code and server are remembered now, before any permission is granted, so
            // they stay even if the user cancels later.
            if (!accountMode) {
                credentials.save(
                    pairingSlot(endpoint),
                    Credentials(token, "")
                )
                settings.ddzManualServer = endpoint
            }
            // Called later with the client, platform and table. It rejects platforms that cannot
            // be selected and invalid table combinations, and account mode also passes the machine
            // ID.
            setup.request = DdzAssistantBridge.Request(owner, { client, platform, table ->
                require(DdzGameApp.selectableIds.contains(platform) && DdzTable.valid(platform, table))
                if (connectionAccount) {
                    client.startAccount(endpoint, token, machineID, true, true, platform, table)
                } else {
                    client.start(endpoint, token, true, true, platform, table)
                }
            }, {
                // This check runs later, after this page may have finished, so it reads fresh
                // settings and credentials through the application context captured above, which
                // holds no reference to this page. It compares them with the values captured in
                // begin(). A change of business, server, machine ID or account token, an expiry,
                // or a lost claim makes the request invalid.
                val currentSettings = AppSettings(appContext)
                val current = runCatching {
                    AccountStore(CredentialStore(appContext)).load(currentSettings.v8Endpoint)
                }.getOrNull()
                currentSettings.business == GameBusiness.DDZ &&
                    currentSettings.v8Endpoint == accountServer &&
                    currentSettings.machineID == machineID &&
                    current != null && current.token == accountToken &&
                    !current.expired() && current.boundTo(machineID) &&
                    ClientState.ownsOperation(owner) &&
                    DdzAccountConnection.captureAvailable(
                        false, connectionAccount, "", "wss://api.service.example/api/v1/ws/holdem",
                        currentSettings.v8Endpoint
                    )
            })
            // The overlay step comes first. pending is set before launching, so the result matches
            // in onActivityResult.
            when {
                !Settings.canDrawOverlays(this) -> {
                    setup.pending = OVERLAY
                    startActivityForResult(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
                        OVERLAY
                    )
                }
                else -> requestNotifications()
            }
            // Updates the page so the start button and server fields are disabled while a step is
            // waiting.
            render(ClientState.value)
        } catch (error: Throwable) {
            // A check or require failure shows its own message. Other throwables fall back to a
            // generic one.
            fail(error.message ?: "无法开始录屏")
        }
    }

    /**
     * False when no request exists. Each step re-runs the request's own validity check.
     */
    private fun validRequest(): Boolean = setup.request?.valid?.invoke() == true

    private fun requestNotifications() {
        // The request is checked again at each step, because the account or settings may change
        // while system screens are open.
        check(validRequest()) { "账号或设备状态已变化，请重新开始" }
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            setup.pending = NOTIFICATIONS
            // The result arrives in onRequestPermissionsResult, which moves on whether or not the
            // permission was granted.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATIONS)
        } else {
            requestProjection()
        }
    }

    private fun requestProjection() {
        check(validRequest()) { "账号或设备状态已变化，请重新开始" }
        check(Settings.canDrawOverlays(this)) { "需要悬浮窗权限才能选择游戏并查看建议" }
        val manager = getSystemService(MediaProjectionManager::class.java)
        // On API 34 and above, the consent screen is configured for the default display, matching
        // the whole-screen capture the page describes.
        val intent = if (android.os.Build.VERSION.SDK_INT >= 34) {
            manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            manager.createScreenCaptureIntent()
        }
        setup.pending = PROJECTION
        @Suppress("DEPRECATION")
        startActivityForResult(intent, PROJECTION)
    }

    @Deprecated("Native Activity result")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that do not match the waiting step are ignored, for example ones arriving after
        // cancel() reset pending.
        if (setup.pending != requestCode) return
        runCatching {
            when (requestCode) {
                OVERLAY -> {
                    check(Settings.canDrawOverlays(this)) { "未允许悬浮窗，可在准备好后重新开始" }
                    requestNotifications()
                }
                PROJECTION -> {
                    // runCatching is inline, so this return leaves onActivityResult and skips the
                    // final render. cancel() has already rendered.
                    if (resultCode != Activity.RESULT_OK || data == null) {
                        cancel()
                        return
                    }
                    // Conditions are checked once more right before publishing, since another
                    // capture may have started while the consent screen was open.
                    check(validRequest() && !ClientState.value.running && !ClientState.value.stopping &&
                        DdzAssistantBridge.request == null
                    ) { "无法启动录屏，请重试" }
                    val request = checkNotNull(setup.request)
                    // Published before the service starts, so the service can find it. If starting
                    // fails, it is removed only if it is still this request.
                    DdzAssistantBridge.request = request
                    try {
                        startForegroundService(Intent(this, DdzAssistantService::class.java).putExtra(DdzAssistantService.EXTRA_CONSENT, data))
                    } catch (error: Exception) {
                        if (DdzAssistantBridge.request == request) DdzAssistantBridge.request = null
                        throw error
                    }
                    // After the handoff, pending and request are cleared but the claim is kept.
                    // onDestroy then finds this owner on the bridge and does not release it.
                    setup.pending = 0
                    setup.request = null
                    finish()
                }
            }
        }.onFailure { fail(it.message ?: "无法启动录屏，请重试") }
        render(ClientState.value)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grants: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grants)
        if (requestCode == NOTIFICATIONS && setup.pending == NOTIFICATIONS) {
            // Projection is requested whatever the grant result. Failures go through fail().
            runCatching { requestProjection() }.onFailure { fail(it.message ?: "无法申请录屏") }
        }
    }

    /**
     * Returns the page to idle and gives up the claim so other operations may start.
     */
    private fun cancel() {
        setup.pending = 0
        setup.request = null
        ClientState.releaseOperation(setup.owner)
        render(ClientState.value)
    }

    private fun fail(message: String) {
        cancel()
        // The dialog is shown only while the window can still host it. Either way, cancel() has
        // already run.
        if (!isFinishing && !isDestroyed) {
            AlertDialog.Builder(this).setMessage(message).setPositiveButton("知道了", null).show()
        }
    }

    /**
     * The slot is "ddz-manual:" plus 64 lowercase hex digits of the SHA-256 of the endpoint, so
     * each server keeps its own pairing code.
     */
    private fun pairingSlot(endpoint: String): String =
        "ddz-manual:" + MessageDigest.getInstance("SHA-256")
            .digest(endpoint.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Truncates: 20 dp at density 2.75 gives 55 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun label(value: String, size: Float = 16f) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(0, dp(10), 0, dp(10))
    }

    private fun field(hint: String, secret: Boolean = false) = EditText(this).apply {
        this.hint = hint
        setTextColor(Color.WHITE)
        setHintTextColor(Color.LTGRAY)
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT or
            // The address gets a URI keyboard and the pairing code a password field.
            if (secret) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_URI
        isSaveEnabled = false
        // 不保存输入状态，也不参与系统自动填充。
        importantForAutofill = android.view.View.IMPORTANT_FOR_AUTOFILL_NO
    }
}
