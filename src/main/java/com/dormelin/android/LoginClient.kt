/*
 * Makes blocking calls to the account service for verification codes, login, machine binding and
 * user info. Every call goes through request, which sends either a GET or a JSON POST with an
 * optional bearer token. request turns transport errors, HTTP errors and non-zero envelope codes
 * into LoginFailure and returns only the envelope's data object. The default client bypasses any
 * system proxy, limits each call to 15 seconds and does not follow redirects.
 */
package com.dormelin.android

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.net.Proxy
import java.util.concurrent.TimeUnit

/**
 * 最小登录 HTTP 客户端。
 * 端点返回统一信封 `{code, msg, data}`；code==0 成功。全部阻塞调用。
 */
class LoginClient(
    private val base: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)      // 绕过系统代理
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .build(),
) {
    /** 发一个 JSON（或 GET）请求，返回信封 data；失败抛 [LoginFailure]。*/
    private fun request(
        path: String,
        body: JSONObject? = null,
        token: String? = null,
        get: Boolean = false,
    ): JSONObject {
        // base is concatenated unchanged, so a trailing slash in base produces "//" in the path.
        val builder = Request.Builder().url(base + path)
        // Unless get is set, the call is a POST; with a null body it sends "{}", which is how the
        // user info request goes out.
        if (!get) builder.post(
            (body?.toString() ?: "{}").toRequestBody("application/json".toMediaType()),
        )
        if (token != null) builder.header("Authorization", "Bearer $token")
        val json = try {
            client.newCall(builder.build()).execute().use { resp ->
                if (resp.code == 401) throw LoginFailure(401, "登录已失效，请重新登录")
                if (!resp.isSuccessful) {
                    // HTTP failures use the negated status, so 500 becomes -500 and cannot collide
                    // with positive envelope codes.
                    throw LoginFailure(-resp.code, "账号服务请求失败，请稍后重试")
                }
                val raw = resp.body?.string()
                    ?: throw LoginFailure(-1, "网络不可达或响应异常")
                JSONObject(raw)
            }
        } catch (e: LoginFailure) {
            // Rethrown as is so the generic catch below does not replace its code and message.
            throw e
        } catch (e: Exception) {
            // A non-JSON body makes JSONObject throw, and that also ends up here with code -1.
            throw LoginFailure(-1, "网络不可达或响应异常")   // 网络/解析失败统一为连接层
        }
        // Only an Integer is accepted, so "code":"0" or a fractional value is treated as a
        // malformed response.
        val code = json.opt("code") as? Int
            ?: throw LoginFailure(-1, "网络不可达或响应异常")
        if (code != 0) {
            val message = when (code) {
                404 -> "邮箱未注册,请先在平台注册"
                201 -> "验证码错误或已过期,请重新获取"
                301 -> "验证码发送失败,请联系运营"
                302 -> "验证码发送过于频繁,稍后再试"
                401 -> "登录已失效，请重新登录"
                501 -> "设备绑定未完成，请刷新设备列表确认"
                else -> "服务端返回业务错误 code=$code"
            }
            throw LoginFailure(code, message)
        }
        // A missing or non-object data field becomes an empty object, so callers see absent fields
        // instead of an exception.
        return json.optJSONObject("data") ?: JSONObject()
    }

    /** 发送验证码(GET)。*/
    fun sendVerifyCode(email: String) {
        // An invalid base makes toHttpUrl throw IllegalArgumentException outside request, so it is
        // not converted to LoginFailure.
        val url = "$base/api/v1/user/verify_code".toHttpUrl().newBuilder()
            .addQueryParameter("email", email).build()
        // Only the path and the encoded query are passed because request prepends base itself.
        request(url.encodedPath + "?" + url.encodedQuery, get = true)
    }

    /** 验证码 → access_token。*/
    @Throws(LoginFailure::class, JSONException::class)
    fun login(email: String, verifyCode: String): String {
        val data = request(
            "/api/v1/token",
            JSONObject().put("email", email).put("verify_code", verifyCode),
        )
        // An empty token is reported as LoginFailure with code 0.
        return data.text("access_token")
            .ifEmpty { throw LoginFailure(0, "登录响应缺少凭证") }
    }

    /** 上报机器绑定；501（设备绑定未完成）吞掉，其余上抛。*/
    @Throws(LoginFailure::class, JSONException::class)
    fun bindMachine(token: String, machineID: String, machineName: String, platformName: String) {
        try {
            request(
                "/api/v1/user/bind_machine",
                JSONObject()
                    .put("bind_machine_id", machineID)
                    .put("bind_machine_name", machineName)
                    .put("platform_name", platformName),
                token,
            )
        } catch (e: LoginFailure) {
            // Only 501 is swallowed; every other failure, including network errors with code -1,
            // propagates.
            if (e.code != 501) throw e
        }
    }

    /** 内部：/user/info 原始 data，供 fetchUserInfo / fetchDevices 共用。*/
    internal fun fetchUserInfoJson(token: String): JSONObject = request(
        "/api/v1/user/info", token = token,
    )

    /** 拉 /api/v1/user/info → 账号信息。*/
    fun fetchUserInfo(token: String): AccountInfo = AccountInfo.parse(fetchUserInfoJson(token))

    /** 斗地主档：/api/v1/user/info 正文带 platform_name:"wlsc"。*/
    @Throws(LoginFailure::class, JSONException::class)
    fun fetchDdzProduct(token: String): DdzProductInfo = DdzProductInfo.parse(
        request("/api/v1/user/info", JSONObject().put("platform_name", DdzProductInfo.PLATFORM), token),
    )

    /** 拉账号绑定设备（走 /api/v1/user/info 同一份 data）。*/
    @Throws(LoginFailure::class)
    fun fetchDevices(token: String): AccountDevices = AccountDevices.parse(fetchUserInfoJson(token))
}
