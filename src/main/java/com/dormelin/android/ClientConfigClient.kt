package com.dormelin.android

import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Reads the open platform keys from `<base>/client/config`. The reply is the account API's envelope
 * `{code, msg, data}` with `data.open_platforms` an array of platform keys; code 0 is success.
 */
class ClientConfigClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    /** Blocking GET; any failure, including a bad body or a non-zero code, is a failed result. */
    fun fetch(url: String): Result<Set<String>> = runCatching {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw LoginFailure(-response.code, "开放平台读取失败 HTTP ${response.code}")
            val json = JSONObject(response.body?.string().orEmpty())
            val code = json.opt("code") as? Int ?: error("code")
            if (code != 0) throw LoginFailure(code, json.text("msg").ifEmpty { "开放平台读取失败 code=$code" })
            val keys = json.getJSONObject("data").getJSONArray("open_platforms")
            (0 until keys.length()).map { keys.getString(it) }.toSet()
        }
    }
}
