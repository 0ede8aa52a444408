/*
 * Exposes the private "settings" SharedPreferences file as typed properties. Each getter reads one
 * key and falls back to a default or to a parsed and sanitized value. Each setter writes back
 * asynchronously with apply(). Parsing and checks for games, tables, capture path, advice model
 * and multipliers are handed to helper objects, and account fields use "account.<group>.<key>"
 * keys, with handCost grouped by the current platform. The init block runs cleanups and an
 * environment check at construction, and machineID is built once on first access and then
 * persisted.
 */
package com.dormelin.android

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/** SharedPreferences backed persistent settings. */
class AppSettings(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // 后端根 URL
    var serverBase: String
        get() {
            val value = prefs.getString("server", null)
            // A missing, empty or blank stored value all give the built-in URL, so writing ""
            // through the setter restores the default.
            return if (value.isNullOrBlank()) "wss://vision.service.example/api" else value
        }
        set(value) = prefs.edit().putString("server", value).apply()

    /**
     * Unlike serverBase, the default applies only when the key is absent, so a stored "" is
     * returned as is.
     */
    var v8Endpoint: String
        get() = prefs.getString("v8", "wss://api.service.example/api/v1/ws/holdem") ?: ""
        set(value) = prefs.edit().putString("v8", value).apply()

    // v8 的代理模式 wpk | aa（出牌协议形状随之变）。
    var platform: String
        get() = GameCatalog.resolveHoldemPlatform(prefs.getString("platform", null))
        set(value) {
            // Any value other than these two throws IllegalArgumentException, and nothing is
            // written.
            require(value in listOf("wpk", "aa"))
            prefs.edit().putString("platform", value).apply()
        }

    // DDZ 服务器地址；默认留空。
    var ddzServerBase: String
        get() = prefs.getString("ddz_server", "") ?: ""
        set(value) = prefs.edit().putString("ddz_server", value).apply()

    // DDZ 手动直连地址（指定 host）；仅高级用（本地同机调试 ws://127.0.0.1:18197）。
    var ddzManualServer: String
        get() = prefs.getString("ddz_manual_server", "ws://127.0.0.1:18197") ?: ""
        set(value) = prefs.edit().putString("ddz_manual_server", value).apply()

    // DDZ 用户挑的游戏。
    var ddzGameApp: String
        get() = DdzGameApp.selected(prefs.getString("ddz_game_app", null))
        set(value) {
            // An id outside DdzGameApp.selectableIds throws before anything is stored.
            require(value in DdzGameApp.selectableIds)
            prefs.edit().putString("ddz_game_app", value).apply()
        }

    // DDZ 牌桌场景/模式；由 DdzTable 按游戏解析和校验。
    fun ddzTable(app: String = ddzGameApp): DdzTableChoice = DdzTable.choice(
        app,
        prefs.getString("ddz_game_scene", null),
        prefs.getString("ddz_game_mode", null),
    )

    fun saveDdzTable(app: String, choice: DdzTableChoice) {
        // Both checks must pass, or the call throws before the editor is opened.
        require(DdzTable.selectable(app) && DdzTable.valid(app, choice))
        // Scene and mode go through one editor, so they are saved together.
        prefs.edit().apply {
            // A null scene removes the key, so ddzTable() later passes null to DdzTable.choice
            // instead of an old value.
            if (choice.scene == null) remove("ddz_game_scene") else putString("ddz_game_scene", choice.scene)
            if (choice.mode == null) remove("ddz_game_mode") else putString("ddz_game_mode", choice.mode)
        }.apply()
    }

    // DDZ 牌桌 HUD 开关。
    var ddzHudEnabled: Boolean
        get() = prefs.getBoolean("ddz_hud", true)
        set(value) = prefs.edit().putBoolean("ddz_hud", value).apply()

    // 截图解析链路，详见 CapturePath。
    var capturePath: CapturePath
        get() = CapturePath.parse(prefs.getString("capture_path", null))
        set(value) = prefs.edit().putString("capture_path", value.key).apply()

    // 账号池用的共享槽 key（按登录站点区分）。
    fun credentialSlot(): String =
        CredentialSlots.shared(Endpoints.loginBase(v8Endpoint))

    // 按项目(wpk/aa)分开的旧账号槽 key。
    fun legacyCredentialSlot(platform: String): String =
        CredentialSlots.legacy(platform, Endpoints.loginBase(v8Endpoint))

    /**
     * A missing or unparseable value gives AdviceModel.DEFAULT.
     */
    var adviceModel: AdviceModel
        get() = AdviceModel.parse(prefs.getString("advice_model", null)) ?: AdviceModel.DEFAULT
        set(value) = prefs.edit().putString("advice_model", value.key).apply()

    var squidManual: SquidManualSettings
        get() {
            // The value is stored as comma-separated integers.
            val stored = prefs.getString("squid_multipliers", null)
            val values = if (stored != null) {
                // Non-numeric entries are dropped, e.g. "2, x,5" gives [2, 5], and a stored ""
                // gives an empty list.
                stored.split(',').mapNotNull { it.trim().toIntOrNull() }
            } else {
                // The default is used only when the key has never been written.
                SquidManualSettings.DEFAULT.multipliers
            }
            // Both the stored and the default lists pass through sanitized() before callers see
            // them.
            return SquidManualSettings(values).sanitized()
        }
        set(value) {
            // The value is sanitized before it is written, so the stored string is already in
            // sanitized form.
            val sanitized = value.sanitized()
            prefs.edit().putString("squid_multipliers", sanitized.multipliers.joinToString(",")).apply()
        }

    var aaSquid: AaSquidSettings
        get() = AaSquidSettings(
            AaSquidSettings.parseTable(prefs.getString("aa_squid_multiplier_table", null)),
        ).sanitized()
        set(value) {
            val sanitized = value.sanitized()
            prefs.edit().apply {
                // A null table removes the key instead of writing an empty entry.
                sanitized.multiplierTable?.let {
                    putString("aa_squid_multiplier_table", AaSquidSettings.formatTable(it))
                } ?: remove("aa_squid_multiplier_table")
            }.apply()
        }

    // 代理账号状态缓存。
    var accountName: String
        // 共享：两项目同号复用，不分 wpk/aa。
        get() = prefs.getString("account.shared.accountName", "") ?: ""
        set(value) = prefs.edit().putString("account.shared.accountName", value).apply()

    var gas: Int
        get() = prefs.getInt("account.shared.gas", 0)
        set(value) = prefs.edit().putInt("account.shared.gas", value).apply()

    /**
     * The gas getter returns 0 both when 0 is stored and when nothing is stored, so this tells the
     * two cases apart.
     */
    val gasKnown: Boolean
        get() = prefs.contains("account.shared.gas")

    var expiresSec: Long
        get() = prefs.getLong("account.shared.expires", 0L)
        set(value) = prefs.edit().putLong("account.shared.expires", value).apply()

    // 每手扣费，按当前 platform 分开存。
    var handCost: Int
        get() = prefs.getInt("account.${platform}.handCost", 0)
        set(value) = prefs.edit().putInt("account.${platform}.handCost", value).apply()

    /**
     * Removes three groups times four fields, 12 keys in one edit, covering both per-platform
     * groups as well as the shared group.
     */
    fun clearAccount() {
        // 清两项目的旧桶 + 共享桶。
        prefs.edit().apply {
            listOf("shared", "wpk", "aa").forEach { group ->
                listOf("accountName", "gas", "expires", "handCost").forEach { key ->
                    remove("account.$group.$key")
                }
            }
        }.apply()
    }

    // 清除记忆的 v8 地址，回默认。
    fun resetV8Endpoint() {
        // After removal the getter falls back to its built-in default endpoint.
        prefs.edit().remove("v8").apply()
    }

    /**
     * Any platform value other than "aa" gives the second title.
     */
    val platformTitle: String
        get() = if (platform == "aa") "AaPoker" else "WePoker"

    // 游戏抬头：DDZ 显示用户所选游戏名，其余显示 platformTitle。
    val gamePlatformTitle: String
        get() = if (business == GameBusiness.DDZ) DdzGameApp.label(ddzGameApp) else platformTitle

    // 上次选择的游戏。
    var business: GameBusiness
        get() = GameCatalog.resolveGame(GameBusiness.fromStored(prefs.getString("business", null)))
        set(value) = prefs.edit().putString("business", value.id).apply()

    /** 回桌记忆：登录后进入哪个游戏；没记过或未开放时为 null。 */
    var lastGame: GameBusiness?
        get() {
            val stored = prefs.getString("last_game", null)
            // An unknown id or a game that GameCatalog reports as not open gives null, while the
            // stored id is left in place.
            return GameBusiness.entries.firstOrNull { it.id == stored }?.takeIf { GameCatalog.isOpen(it) }
        }
        set(value) = prefs.edit().apply {
            // Null removes the key, so the getter then returns null.
            if (value == null) remove("last_game") else putString("last_game", value.id)
        }.apply()

    // 老用户一次性继承：已登录但从没记过回桌去处，按他上次主页业务记一次。
    fun adoptLastGameOnce(loggedIn: Boolean) {
        // The flag is set before the login check, so this runs at most once, and a user who is
        // logged out on that call is never adopted later.
        if (prefs.getBoolean("lobby_adopted", false)) return
        prefs.edit().putBoolean("lobby_adopted", true).apply()
        if (loggedIn && lastGame == null) lastGame = business
    }

    /**
     * On first access this returns the stored id if present. Otherwise it hashes ANDROID_ID with a
     * fixed suffix, using a random UUID when ANDROID_ID is null or blank.
     */
    val machineID: String by lazy {
        val stored = prefs.getString("machine_id", null)
        if (stored != null) return@lazy stored
        val androidID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        // Each byte is masked to 0..255 and formatted as two lowercase hex digits, giving a
        // 64-character string from the 32-byte SHA-256 digest.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$androidID|tt-cloud-android".toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // commit() 同步落盘；保存失败则抛错，避免之后换成新的设备标识。
        check(prefs.edit().putString("machine_id", digest).commit()) { "无法保存设备标识" }
        // The lazy delegate caches this value for the lifetime of the instance.
        digest
    }

    private companion object {
        /**
         * Any of these keys found at construction is deleted by the init block.
         */
        val LEGACY_SQUID_EXTRA_KEYS = listOf("squid_extra", "aa_squid_extra")

        /**
         * Flag key that makes the server/v8/capture_path removal in init run only once.
         */
        const val SETTINGS_PAGE_REMOVED = "settings_page_removed"
    }

    /**
     * Runs at construction, after prefs is assigned, so later property reads see the cleaned-up
     * state.
     */
    init {
        // 清理旧的 hud 键。
        if (prefs.contains("hud")) prefs.edit().remove("hud").apply()

        // 环境戳：环境变化时清掉随环境而定的键，并记下当前环境。
        val storedEnv = prefs.getString(EnvironmentStamp.KEY, null)
        // EnvironmentStamp.shouldReset decides from the stored and current environment whether
        // SCOPED_KEYS are wiped.
        if (EnvironmentStamp.shouldReset(storedEnv, BuildConfig.ENVIRONMENT)) {
            prefs.edit().apply { EnvironmentStamp.SCOPED_KEYS.forEach { remove(it) } }.apply()
        }
        // The stamp is rewritten only when it differs, so a matching environment causes no write.
        if (storedEnv != BuildConfig.ENVIRONMENT) {
            prefs.edit().putString(EnvironmentStamp.KEY, BuildConfig.ENVIRONMENT).apply()
        }

        // 设置页已移除：一次性清掉面板写过的 server/v8/capture_path 三个键。
        if (!prefs.getBoolean(SETTINGS_PAGE_REMOVED, false)) {
            // The flag is written in the same edit as the removals, so later values from the
            // setters for these three keys are kept.
            prefs.edit().remove("server").remove("v8").remove("capture_path")
                .putBoolean(SETTINGS_PAGE_REMOVED, true).apply()
        }

        // 清理已下线的旧设置键。
        if (LEGACY_SQUID_EXTRA_KEYS.any { it in prefs }) {
            // The editor is opened only when at least one old key exists.
            prefs.edit().apply {
                LEGACY_SQUID_EXTRA_KEYS.forEach { remove(it) }
            }.apply()
        }
    }
}
