/*
 * Uploads diagnostic log files, or a placeholder text when there are none, as a multipart POST to
 * the feedback endpoint and turns the outcome into a user-facing message. submit validates the
 * input, then calls buildBody, which uses platformName, gameType, taggedDescription and
 * logFileName to fill the form fields and the file part name. buildBody returns the body together
 * with its byte count, which submit logs and shows in size-related errors. submit returns null on
 * success and a Chinese error string otherwise, so callers need no exception handling.
 */
package com.dormelin.android

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONObject
import java.io.File
import java.io.InterruptedIOException
import java.net.Proxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 日志上报核心：诊断导出的 .log 以 multipart 上传到服务器。纯 OkHttp，无 UI。
 * 接口：POST /api/v1/user/feedback（log_file + description + platform_name + game_type）。
 */
object LogReport {
    private val TEXT = "text/plain; charset=utf-8".toMediaType()

    /**
     * The description is trimmed and prefixed with the version, and a session ID adds only its
     * first 8 characters: version "1.2", description " lag ", session "abcdef123456" give
     * "[1.2]lag · 会话 abcdef12".
     */
    fun taggedDescription(version: String, description: String, sessionID: String): String =
        "[$version]${description.trim()}${
            if (sessionID.isEmpty()) "" else " · 会话 ${sessionID.take(8)}"
        }"

    /**
     * "hl" and "jj" share one server platform, and any other value, including an empty string,
     * falls back to "wpk".
     */
    fun platformName(platform: String): String = when (platform) {
        "aa" -> "aa"
        "hl", "jj" -> "wlsc"
        else -> "wpk"
    }

    /**
     * Uses the same "hl"/"jj" grouping as platformName, so the two fields stay consistent for
     * every platform value.
     */
    fun gameType(platform: String): String = when (platform) {
        "hl", "jj" -> "ddz"
        else -> "holdem"
    }

    fun logFileName(nowMs: Long, empty: Boolean, day: String? = null): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
        // uses the device's default time zone.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(nowMs))
        // empty takes precedence over day, so an empty upload never carries a day label.
        val label = when {
            empty -> "empty"
            day != null -> "diag-$day"
            else -> "diag"
        }
        // Day "d" gives "cloud-poker-ai-<yyyyMMdd-HHmmss>-diag-d.log".
        return "cloud-poker-ai-$stamp-$label.log"
    }

    /**
     * 真实 multipart 主体，不经 String 中转：RequestBody.writeTo 用 okio 把日志文件流式直写 sink。
     */
    private class FilesBody(private val files: List<File>) : RequestBody() {
        override fun contentType(): MediaType = TEXT
        /**
         * Sums the current on-disk sizes; buildBody reuses this value as the reported log size.
         */
        override fun contentLength(): Long = files.sumOf { it.length() }
        override fun writeTo(sink: BufferedSink) {
            // Each file is opened, copied whole and closed in list order, so the part is the files
            // concatenated; every call reopens them.
            files.forEach { f -> f.source().use { sink.writeAll(it) } }
        }
    }

    /**
     * 构造上传 body。files 非空走 FilesBody 流式读盘；否则 placeholder() 兜底文本。
     * 返回 (body, 日志总字节数)。
     */
    fun buildBody(
        platformName: String,
        gameType: String,
        taggedDescription: String,
        files: List<File>,
        nowMs: Long,
        day: String? = null,
        placeholder: () -> String,
    ): Pair<MultipartBody, Long> {
        // The placeholder lambda runs only when there are no files, and that branch ignores day.
        val (fileBody, partName) = if (files.isNotEmpty()) {
            FilesBody(files) to logFileName(nowMs, false, day)
        } else {
            placeholder().toByteArray(Charsets.UTF_8).toRequestBody(TEXT) to logFileName(nowMs, true)
        }
        // For the placeholder this is the UTF-8 byte length of its text.
        val logBytes = fileBody.contentLength()
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("log_file", partName, fileBody)
            .addFormDataPart("platform_name", platformName)
            .addFormDataPart("game_type", gameType)
            .addFormDataPart("description", taggedDescription)
            .build()
        return body to logBytes
    }

    /** 上报。返回 null=成功；String=中文错误信息。*/
    fun submit(
        base: String,
        token: String,
        platform: String,
        description: String,
        sessionID: String,
        version: String,
        build: String,
        files: List<File>,
        day: String? = null,
        nowMs: Long = System.currentTimeMillis(),
        client: OkHttpClient = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(600, TimeUnit.SECONDS)
            .build(),
    ): String? {
        // A description of only whitespace counts as empty, and the trimmed text is what gets
        // uploaded.
        val desc = description.trim()
        if (desc.isEmpty()) return "请先填写问题描述"
        if (token.isEmpty()) return "未登录,无法上报"
        val url = base.trimEnd('/') + "/api/v1/user/feedback"
        val (body, logBytes) = buildBody(
            platformName = platformName(platform),
            gameType = gameType(platform),
            taggedDescription = taggedDescription(version, desc, sessionID),
            files = files,
            nowMs = nowMs,
            day = day,
        ) {
            // With no day the note is empty and the sentence refers to the device having no logs
            // at all.
            val dayNote = if (day == null) "" else " ${day} 的"
            "cloud-poker-ai 日志上报 — 本机没有${dayNote}日志\n" +
                "time: ${Date(nowMs)}\nversion: $version ($build)\n" +
                "environment: test\ndescription:\n$desc\n"
        }
        // Integer division truncates, so 1.5 MB reports as 1 and anything under 1 MB as 0.
        val logMb = logBytes / (1024 * 1024)
        DiagLog.log("logreport", "日志上报开始 day=${day ?: "latest"} bytes=$logBytes")

        // Request.Builder.url throws IllegalArgumentException on a malformed URL, and this returns
        // it as a message instead.
        val request = try {
            Request.Builder().url(url).header("Authorization", "Bearer $token").post(body).build()
        } catch (e: IllegalArgumentException) {
            return "上报地址无效"
        }
        return try {
            client.newCall(request).execute().use { resp ->
                val status = resp.code
                // A body that is not JSON leaves json null, so only the HTTP status decides the
                // outcome.
                val json = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
                // A missing or non-numeric "code" yields null instead of throwing.
                val code = json?.let { runCatching { it.getInt("code") }.getOrNull() }
                val msg = json?.optString("msg").orEmpty().take(120)
                DiagLog.log(
                    "logreport",
                    "日志上报响应 status=$status code=${code ?: -1} msg=$msg bytes=$logBytes " +
                        "platform_name=${platformName(platform)} game_type=${gameType(platform)}",
                )
                // Order matters: code 0 is success even with a non-2xx status, 413 is recognized
                // only by status, and a 2xx reply without a readable code is treated as success.
                when {
                    code == 0 -> null
                    status == 401 || code == 401 -> "登录已过期,请重新登录后再上报"
                    status == 413 -> "日志过大(${logMb} MB),服务器拒收(HTTP 413)"
                    code != null -> "上报失败(code=$code${if (msg.isEmpty()) ")" else ": $msg)"}"
                    status !in 200..299 -> "上报失败(HTTP $status)"
                    else -> null
                }
            }
        } catch (e: InterruptedIOException) {
            // Timeouts from the connect, read, write or 600-second call limits arrive here as
            // InterruptedIOException subclasses.
            DiagLog.log("logreport", "日志上报失败 ${e.javaClass.simpleName} bytes=$logBytes")
            "上传超时(日志 ${logMb} MB),请换 Wi-Fi 后重试"
        } catch (e: Exception) {
            // Any other failure, including an IOException while reading the response body, maps to
            // a generic network message.
            DiagLog.log("logreport", "日志上报失败 ${e.javaClass.simpleName} bytes=$logBytes")
            "网络不可达,请稍后重试"
        }
    }
}
