/*
 * Shows the signed-in account's quota, free games and prices, read from the server, as plain text
 * views. A Holder owns the background executor, the latest State and a claim on the shared
 * ClientState operation slot. It is handed across configuration changes and closed only when the
 * activity is really destroyed or the account stops matching. A refresh publishes a busy State,
 * fetches on a background thread and posts the result back to the main thread, where the observer
 * (the activity's render) redraws. The account is rechecked on resume, on every render and click,
 * and when the expiry timer fires; a failed check finishes the screen.
 */
package com.dormelin.android

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

class DdzProductActivity : Activity() {

    /**
     * An immutable snapshot that is redrawn whole: busy disables the refresh button, and a
     * non-empty message is shown above the info.
     */
    data class State(
        val info: DdzProductInfo? = null,
        val busy: Boolean = false,
        val message: String = "",
    )

    /**
     * Survives activity recreation, so it keeps only the application context; endpoint, token and
     * machine pin the account this screen was opened for.
     */
    private class Holder(
        context: Context,
        val endpoint: String,
        val token: String,
        val machine: String,
    ) {
        /**
         * A random id used to claim, check and release the shared operation slot.
         */
        val owner: String = UUID.randomUUID().toString()
        var observer: ((State) -> Unit)? = null
        var state = State()
            private set
        var started = false
        private var closed = false
        private val settings = AppSettings(context.applicationContext)
        private val accounts = AccountStore(CredentialStore(context.applicationContext))
        private val main = Handler(Looper.getMainLooper())
        private val network = Executors.newSingleThreadExecutor()

        /**
         * Returns null unless the stored credentials still match the endpoint, token and machine
         * captured at construction, the business is DDZ, the credentials are unexpired and the
         * holder is open. Any exception while loading also counts as no account.
         */
        fun account(): Credentials? {
            return try {
                accounts.load(settings.v8Endpoint)?.takeIf {
                    !closed && settings.v8Endpoint == endpoint && settings.machineID == machine &&
                        settings.business == GameBusiness.DDZ && it.token == token && !it.expired()
                }
            } catch (_: Throwable) {
                null
            }
        }

        fun refresh() {
            // The busy guard prevents overlapping fetches, and losing the operation slot also
            // blocks a refresh.
            if (closed || state.busy || account() == null || !ClientState.ownsOperation(owner)) return
            // Lets a recreated activity that reuses this holder skip a second automatic fetch.
            started = true
            state = State(busy = true, message = "正在查询斗地主额度与价格…")
            observer?.invoke(state)
            // The single-thread executor keeps fetches in order, and main.post keeps every change
            // to state and observer on the main thread.
            network.execute {
                val result = runCatching { LoginClient(Endpoints.loginBase(endpoint)).fetchDdzProduct(token) }
                main.post {
                    // close() or a lost claim may happen while the request is in flight; the
                    // result is then dropped without notice.
                    if (!closed && ClientState.ownsOperation(owner)) {
                        // Credentials may change during the request, so the fetched result is
                        // discarded if the account no longer matches.
                        state = if (account() == null) {
                            State(message = "登录状态已改变")
                        } else {
                            result.fold(
                                onSuccess = { State(info = it) },
                                onFailure = {
                                    // A rejected token is dropped from storage and from the shared snapshot.
                                    if (it is LoginFailure && it.code == 401) {
                                        runCatching { accounts.clear(endpoint, token) }
                                        ClientState.update { snapshot ->
                                            snapshot.copy(v8Token = null, v8Expiry = null)
                                        }
                                    }
                                    State(message = it.message ?: "查询失败，请刷新重试")
                                },
                            )
                        }
                        observer?.invoke(state)
                    }
                }
            }
        }

        /**
         * closed is set first so a post already queued finds it and does nothing. shutdownNow
         * interrupts a running fetch, and the slot is then released.
         */
        fun close() {
            closed = true
            observer = null
            network.shutdownNow()
            main.removeCallbacksAndMessages(null)
            ClientState.releaseOperation(owner)
        }
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Armed for the credentials' expiry time, so an open screen leaves as soon as the account
     * expires.
     */
    private val expiry = Runnable { checkAccount() }
    private lateinit var content: LinearLayout
    private lateinit var holder: Holder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settings = AppSettings(this)
        val account = runCatching { AccountStore(CredentialStore(this)).load(settings.v8Endpoint) }.getOrNull()
        val retained = lastNonConfigurationInstance as? Holder
        // A retained holder is reused without reading storage again; otherwise a missing or
        // expired account finishes before any view is built.
        holder = retained ?: if (account == null || account.expired()) {
            finish(); return
        } else {
            Holder(this, settings.v8Endpoint, account.token, settings.machineID)
        }
        // Also gives up while the client is running or stopping, or when another owner holds the
        // operation slot.
        if (holder.account() == null || ClientState.value.running || ClientState.value.stopping ||
            !ClientState.claimOperation(holder.owner)
        ) {
            finish(); return
        }
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(24))
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.rgb(14, 23, 32))
            addView(content)
            // Pads the scroll view by the system bars, and from API 30 also the display cutout, so
            // content is not drawn beneath them.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    view.setPadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom,
                    )
                } else {
                    val safe = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                    )
                    view.setPadding(safe.left, safe.top, safe.right, safe.bottom)
                }
                insets
            }
        }
        setContentView(scroll)
        scroll.requestApplyInsets()
        // Attached before the first render, so a fetch started by a previous instance reports into
        // this one.
        holder.observer = ::render
        render(holder.state)
        // After a rotation started is already true, so the retained state is shown without a new
        // request.
        if (!holder.started) holder.refresh()
    }

    override fun onResume() { super.onResume(); checkAccount() }
    /**
     * onResume's checkAccount arms the timer again.
     */
    override fun onStop() { main.removeCallbacks(expiry); super.onStop() }
    @Deprecated("Native Activity retention")
    override fun onRetainNonConfigurationInstance(): Any? = if (::holder.isInitialized) holder else null
    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        if (::holder.isInitialized) {
            holder.observer = null
            // During a configuration change the holder stays open for the next instance; only the
            // observer is detached from this one.
            if (!isChangingConfigurations) holder.close()
        }
        super.onDestroy()
    }

    /**
     * Returns false when the screen must not be used. Otherwise it reschedules expiry, for example
     * 5000 ms before expiry gives a 5000 ms delay, and an already past expiry is clamped to 1 ms
     * so the timer fires at once.
     */
    private fun checkAccount(): Boolean {
        if (isDestroyed || isFinishing) return false
        main.removeCallbacks(expiry)
        val credentials = if (::holder.isInitialized) holder.account() else null
        if (credentials == null) {
            if (::holder.isInitialized) holder.close()
            finish(); return false
        }
        credentials.expiryMs()?.let {
            main.postDelayed(expiry, (it - System.currentTimeMillis()).coerceAtLeast(1L))
        }
        return true
    }

    private fun render(state: State) {
        // A state that arrives after the account has gone finishes the screen instead of being
        // drawn.
        if (!checkAccount()) return
        if (!::content.isInitialized) return
        content.removeAllViews()
        content.addView(label("斗地主额度与价格", 22f))
        content.addView(label("JJ 斗地主"))
        if (state.message.isNotEmpty()) content.addView(label(state.message))
        state.info?.let { info ->
            content.addView(label("账号算力：${info.gas}"))
            // A null freeGames is shown as not yet returned by the server.
            content.addView(label(info.freeGames?.let { "斗地主剩余免费场次：$it" } ?: "斗地主免费场次：服务方尚未返回"))
            content.addView(label("当前报价", 18f))
            // Key 1 is read here and also by the first loop pass, so both lines show the same
            // entry.
            content.addView(label("普通匹配 · 每局：${info.prices[1]?.let { "$it 算力" } ?: "待确认"}"))
            for (level in listOf(1, 9, 18, 27)) {
                content.addView(label("亲友房 · ${level} 局整场：${info.prices[level]?.let { "$it 算力" } ?: "待确认"}"))
            }
            info.expiresSeconds?.let {
                // expiresSeconds is in seconds, and multiplying by 1000 gives the milliseconds
                // Date expects; it is shown in the default locale and time zone.
                val formatted = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .format(Date(it * 1000))
                content.addView(label("平台账号有效至：$formatted"))
            }
            if (info.forceUpdate) content.addView(label("平台要求更新客户端，请联系服务方确认可用版本。"))
            content.addView(label("有免费场次时优先使用免费机会；亲友房整场计费，实际消费以每次服务返回的费用回执为准。", 13f))
        }
        content.addView(label("查询不会领取赠送场次。进入牌局时仍需服务器核对账号、设备和业务资格。", 13f))
        content.addView(button("刷新额度与价格", !state.busy) { holder.refresh() })
        content.addView(button("返回业务首页", true) { finish() })
    }

    /**
     * For example, at density 2.0, dp(20) is 40 px; any fraction is truncated.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun label(value: String, size: Float = 15f) = TextView(this).apply {
        text = value; textSize = size; setTextColor(Color.WHITE); setPadding(0, dp(8), 0, dp(8))
    }
    private fun button(title: String, enabled: Boolean, action: () -> Unit) = Button(this).apply {
        text = title; isAllCaps = false; isEnabled = enabled
        // Each click rechecks the account first, so an expired account finishes the screen instead
        // of running the action.
        setOnClickListener { if (checkAccount()) action() }
    }
}
