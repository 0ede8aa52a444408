/*
 * Fetches one page of the remote game-session list and checks it strictly before returning a
 * DdzRemotePage. list builds the request from the checked endpoint, bearer token, machine id and
 * cursor, maps HTTP errors to LoginFailure messages and caps the body size. It then hands the JSON
 * to parse. Every other exception becomes one generic LoginFailure. Callers page by passing the
 * previous nextAfter back as after.
 */
package com.dormelin.android

import java.net.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

internal class DdzAccountSessions(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    fun list(
        endpoint: String,
        token: String,
        machine: String,
        after: String = "",
    ): DdzRemotePage {
        require(token.length in 1..16384 && token.all { it.code in 33..126 })
        require(machine.length in 1..256 && machine.all { it.code in 33..126 })
        require(after.isEmpty() || validId(after))
        val url = DdzAccountConnection.endpoint(endpoint)
            .replaceFirst("ws", "http")
            .toHttpUrl()
            .newBuilder()
            .encodedPath("/api/ddz/sessions")
            .addQueryParameter("after", after)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("X-Cloud-Machine-ID", machine)
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw LoginFailure(
                    response.code,
                    when (response.code) {
                        401 -> "登录已失效，请重新登录"
                        403 -> "账号、设备或斗地主权限验证失败"
                        409 -> "服务器保存的会话暂不可读取，原资料仍保留"
                        503 -> "会话目录暂不可用，请稍后重试"
                        else -> "会话查询失败，请稍后重试"
                    },
                )
                val body = response.body ?: error("body")
                // Buffer one byte past the 128 KiB limit to detect oversized responses.
                body.source().request(131073L)
                // If the source could fill 131073 bytes, the buffer exceeds the limit and require
                // throws, which the catch below turns into the generic failure.
                require(body.source().buffer.size <= 131072L)
                val json = JSONObject(body.string())
                parse(json, after)
            }
        } catch (error: LoginFailure) {
            // LoginFailure is rethrown unchanged so the status-specific message is not replaced by
            // the generic one below.
            throw error
        } catch (error: Exception) {
            throw LoginFailure(-1, "会话目录响应异常，请重试")
        }
    }

    private fun parse(json: JSONObject, after: String): DdzRemotePage {
        // json.get throws on a missing key, so an absent schema, game or platformName fails the
        // same way as a wrong value.
        require(json.get("schema") == 1)
        require(json.get("game") == "ddz")
        require(json.get("platformName") == "wlsc")
        val values = json.getJSONArray("items")
        require(values.length() <= 20)
        val sessions = (0 until values.length()).map { index ->
            val item = values.getJSONObject(index)
            val id = (item.get("sessionId") as? String) ?: error("id")
            val generation = item.get("generation")
            // Each id must sort after the request cursor, and the generation must be an integral
            // number above zero.
            require(
                validId(id) &&
                    id > after &&
                    (generation is Int || generation is Long) &&
                    (generation as Number).toLong() > 0L
            )
            val started = (item.get("started") as? Boolean) ?: error("started")
            val settled = (item.get("settled") as? Boolean) ?: error("settled")
            val actions = (item.get("actions") as? Int) ?: error("actions")
            require(actions in 0..162)
            val state = when {
                settled -> "结算已确认"
                started -> "牌局进行中"
                else -> "尚未开局"
            }
            DdzRemoteSession(
                point = DdzResumePoint(id, (generation as Number).toLong()),
                title = "$state · $actions 条动作 · ${id.take(8)}",
            )
        }
        // Ids must already arrive strictly ascending with no repeats. An order such as a, c, b
        // differs from its sorted form, so the page is rejected.
        require(sessions.map { it.point.sessionId }.let { it == it.sorted() && it.distinct().size == it.size })
        require(json.has("nextAfter"))
        val cursor = if (json.isNull("nextAfter")) {
            null
        } else {
            (json.get("nextAfter") as? String) ?: error("cursor")
        }
        // A non-null cursor must move past after and be no earlier than the last listed id, so
        // paging only moves forward. A null cursor means there is no further page.
        if (cursor != null) {
            require(
                validId(cursor) &&
                    cursor > after &&
                    (sessions.isEmpty() || cursor >= sessions.last().point.sessionId)
            )
        }
        return DdzRemotePage(sessions, cursor)
    }

    private fun validId(value: String): Boolean =
        value.length in 1..128 && value.all { it.code in 33..126 }
}
