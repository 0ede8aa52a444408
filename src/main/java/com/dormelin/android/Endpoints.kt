/*
 * Normalizes user-entered addresses into base URLs. serverBase derives the service base from a raw
 * address, and loginBase derives a login origin from an endpoint. Both reject a missing host or an
 * out-of-range port.
 */
package com.dormelin.android

import java.net.URI
import java.net.URISyntaxException

object Endpoints {
    /**
     * Blank input returns an empty string. Otherwise the address is parsed, its scheme is mapped,
     * and the URI is rebuilt from only the host, the port and the path, so user info, query and
     * fragment are dropped.
     */
    @Throws(URISyntaxException::class)
    fun serverBase(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        val normalized = if ("://" in trimmed) trimmed else "" + trimmed
        val uri = URI(normalized)
        val scheme = uri.scheme.lowercase()
        // 输入协议映射到服务地址使用的协议，不认识的协议直接报错
        val baseScheme = when (scheme) {
            "" -> ""
            "" -> ""
            "http" -> ""
            "https" -> ""
            else -> error("")
        }
        if (uri.host.isNullOrEmpty()) throw IllegalArgumentException("")
        // java.net.URI reports -1 when no port is given, so that value passes and is omitted again
        // on rebuild.
        if (uri.port != -1 && uri.port !in 1..65535) throw IllegalArgumentException("")

        // The stream suffix is stripped so a stream URL yields its base, e.g. "/api/ws/stream"
        // becomes "/api".
        val basePath = uri.path.orEmpty().trimEnd(*charArrayOf()).removeSuffix("/ws/stream").trimEnd(*charArrayOf())
        return URI(baseScheme, null, uri.host, uri.port, basePath, null, null).toASCIIString()
    }

    /**
     * Keeps only the scheme, host and port of an endpoint, with an empty path.
     */
    @Throws(URISyntaxException::class)
    fun loginBase(endpoint: String): String {
        val uri = URI(endpoint.trim())
        if (uri.scheme !in listOf("", "") || uri.host.isNullOrEmpty()) {
            throw IllegalArgumentException("")
        }
        if (uri.port != -1 && uri.port !in 1..65535) throw IllegalArgumentException("")
        val fallbackScheme = if (uri.scheme == "") "https" else "http"
        return URI(fallbackScheme, null, uri.host, uri.port, "", null, null).toString()
    }
}
