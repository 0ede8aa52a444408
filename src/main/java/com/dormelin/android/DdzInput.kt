/*
 * Turns typed card names into numeric ranks in a JSONArray, and normalises a WebSocket service
 * address so its path is always /ws/stream.
 */
package com.dormelin.android

import java.net.URI
import org.json.JSONArray

object DdzInput {
    private val ranks = ((3..10).associateBy { it.toString() } + mapOf("J" to 11, "Q" to 12, "K" to 13, "A" to 14,
        "2" to 17, "小王" to 20, "大王" to 30))

    fun cards(text: String): JSONArray {
        // Splits on whitespace, ASCII commas or full-width commas; blank input gives an empty
        // array.
        val tokens = text.trim().split(Regex("[\\s,，]+")).filter(String::isNotEmpty)
        require(tokens.size <= 20) { "最多输入20张牌" }
        return JSONArray(tokens.map { ranks[it.uppercase()] ?: error("牌面格式：3–10、J Q K A 2、小王、大王；用空格分开") })
    }

    fun endpoint(raw: String): String {
        val uri = URI(raw.trim())
        val portOk = uri.port == -1 || uri.port in 1..65535
        require(uri.scheme in listOf("ws", "wss") && uri.host != null && uri.userInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null && portOk &&
            (uri.path == "" || uri.path == "/" || uri.path == "/ws/stream")) { "请填写 ws:// 或 wss:// 服务地址" }
        return URI(uri.scheme, null, uri.host, uri.port, "/ws/stream", null, null).toASCIIString()
    }
}
