package com.dormelin.android

import java.net.URI

/** Where the client configuration of a capture server lives. */
object ClientConfig {
    /**
     * The http(s) base of [serverBase] as the project normalises it (ws → http, wss → https), or
     * null when the address yields nothing usable.
     */
    fun httpBase(serverBase: String): String? {
        val uri = runCatching { URI(Endpoints.serverBase(serverBase)) }.getOrNull() ?: return null
        val scheme = when (uri.scheme?.lowercase()) {
            "ws", "http" -> "http"
            "wss", "https" -> "https"
            else -> return null
        }
        if (uri.host.isNullOrEmpty()) return null
        return URI(scheme, null, uri.host, uri.port, uri.path.orEmpty().trimEnd('/'), null, null).toASCIIString()
    }
}
