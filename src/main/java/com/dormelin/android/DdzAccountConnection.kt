/*
 * Validates an account server address and decides whether account capture can be offered. endpoint
 * normalises the address through DdzInput and accepts wss, or ws when cleartext is allowed or the
 * host is loopback. configured turns any rejection into false and also requires both logins to
 * share a login base. captureAvailable defers to configured in account mode and to the debug flag
 * otherwise.
 */
package com.dormelin.android

import java.net.URI

internal object DdzAccountConnection {
    const val SESSION_SCOPE = "ddz-account-v1"
    const val PROTOCOL = "cloud-poker-ddz-v1"

    // Cleartext endpoints are disabled for this build.
    private val buildCleartext: Boolean
        get() = false

    fun endpoint(raw: String, cleartext: Boolean = buildCleartext): String {
        val value = DdzInput.endpoint(raw)
        val uri = URI(value)
        val secure = uri.scheme == "wss"
        val plain = uri.scheme == "ws" &&
                (cleartext || uri.host in setOf("127.0.0.1", "localhost", "[::1]"))
        require(secure || plain) { "账号连接须使用安全的 wss 服务地址" }
        return value
    }

    fun configured(
        server: String,
        trustedLogin: String,
        currentLogin: String,
        cleartext: Boolean = buildCleartext,
    ): Boolean = runCatching {
        server.isNotBlank() &&
            endpoint(server, cleartext).let {
                // This is stricter than endpoint: a loopback ws address passes endpoint but counts
                // here only when cleartext is true.
                it.startsWith("wss://") ||
                    (cleartext && it.startsWith("ws://"))
            } &&
            Endpoints.loginBase(trustedLogin) == Endpoints.loginBase(currentLogin)
    }.getOrDefault(false)

    fun captureAvailable(
        debug: Boolean,
        accountMode: Boolean,
        server: String,
        trustedLogin: String,
        currentLogin: String,
        cleartext: Boolean = buildCleartext,
    ): Boolean = if (accountMode) {
        configured(server, trustedLogin, currentLogin, cleartext)
    } else debug
}
