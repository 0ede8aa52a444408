/*
 * Keeps an on-device diagnostic log in `diag.log` under a bound directory, archiving it into one
 * file per calendar day and capping its size. `init` must run first. It binds the directory once,
 * archives a leftover log from an earlier day, sets `currentDay` and the `nextDayAtMs` threshold,
 * and prunes old archives. Each `log` call mirrors to logcat, then, under `lock`, rolls the day if
 * the threshold has passed, halves the file if it is too large, and appends the line.
 * `availableLogs` and `filesFor` take the same lock to group archives and the live file by day.
 */
package com.dormelin.android

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/**
 * 在机诊断日志 —— **常驻 + 按自然日滚动归档**：
 *  - 写入前判断是否已过了 [currentDay] 那天，跨日就把整份 `diag.log` 归档为
 *    `diag-<YYYY-MM-DD>.log`，每份归档恰好对应一天
 *  - 当天日志超过 [MAX_BYTES] 时，**丢掉最早半截、只保留更近的半截**（按换行对齐裁切），
 *    只裁当天在写的文件
 *  - 保留最近 [RETAIN_DAYS] 天的归档，更老的在绑定目录和跨日时清掉
 *
 * 时间一律参数注入（`nowMs`），只有 `log` 的 logcat 镜像调到 Android API，包在 runCatching 里。
 */
object DiagLog {

    /**
     * Shared by `archive` when building names and by `archiveDay` when recognising them, so both
     * must agree on this prefix.
     */
    private const val ARCHIVE_PREFIX = "diag-"

    /** 保留最近 N 天的归档。 */
    const val RETAIN_DAYS = 7

    /** 当天日志的大小上限：超过后裁掉最早的半截（见 [maybeTrimDiagLog]）。 */
    const val MAX_BYTES: Long = 4L shl 20

    /** 跨日归档失败后，隔这么久再重试。 */
    const val ROLL_RETRY_MS = 60_000L

    /**
     * Volatile because `current` reads it without taking `lock`.
     */
    @Volatile private var dir: File? = null
    /**
     * Guards `currentDay`, `nextDayAtMs` and every read or write of the log files.
     */
    private val lock = Any()

    /** 当前 `diag.log` 所属的自然日。 */
    private var currentDay = ""
    /** 下次需要做跨日判断的时刻；[log] 只在到点后才进跨日检查。 */
    private var nextDayAtMs = Long.MAX_VALUE

    /** 归档文件名用的自然日 `YYYY-MM-DD`（按默认时区）。 */
    fun dayKey(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))

    /**
     * 绑定应用私有目录（只绑定一次），清掉遗留的 `diag.prev.log`，
     * 并把上次留下的、属于已过去某天的 `diag.log` 归档。
     */
    fun init(filesDir: File, nowMs: Long = System.currentTimeMillis()) = synchronized(lock) {
        if (dir != null) return@synchronized
        dir = filesDir
        File(filesDir, "diag.prev.log").delete()
        // diag.log 的修改时间决定它属于哪一天；不是今天就先归档
        val f = File(filesDir, "diag.log")
        // A missing file reports a modification time of 0, but `drift` also requires an existing
        // non-empty file, so that day is then ignored.
        val lastDay = dayKey(f.lastModified())
        val drift = f.isFile && f.length() > 0 && lastDay != dayKey(nowMs)
        if (drift && !archive(f, lastDay)) {
            // 跨过日期却归档失败：保持旧日，下次 log 立即再试
            currentDay = lastDay
            // Setting the threshold to now makes the very next `log` call enter `rollDay` and
            // retry the archive under the old day.
            nextDayAtMs = nowMs
        } else {
            currentDay = dayKey(nowMs)
            nextDayAtMs = startOfNextDay(nowMs)
        }
        pruneOldDiagLogs(filesDir, nowMs)
    }

    /** 当前日志文件；未绑定目录时为 null。 */
    val current: File?
        get() = dir?.let { File(it, "diag.log") }

    /**
     * 一条诊断行：[category] 是分类标签，[text] 是原文。
     * 同时镜像到 logcat；写文件的 I/O 异常一律吞掉，不影响调用方。
     */
    fun log(category: String, text: String, nowMs: Long = System.currentTimeMillis()) {
        runCatching { Log.i("CloudDiag", "[$category] $text") }   // logcat 镜像
        val f = current ?: return
        runCatching {
            // The timestamp is formatted outside the lock, so `nowMs` decides the line's time even
            // if another thread writes first.
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(nowMs))
            val line = "$ts [$category] $text\n"
            synchronized(lock) {
                // The day roll runs before the size check, so trimming only ever touches the
                // current day's file.
                if (nowMs >= nextDayAtMs) rollDay(f, nowMs)
                if (f.length() > MAX_BYTES) maybeTrimDiagLog(f)       // 大小兜底
                f.appendText(line)
            }
        }
    }

    /**
     * 跨日滚动：把当前日志按 [currentDay] 归档，再把基线推到今天并写一条续写标记。
     * 归档失败则不推进日期，[ROLL_RETRY_MS] 后再试。调用方须已持有 lock。
     */
    private fun rollDay(f: File, nowMs: Long) {
        if (!archive(f, currentDay)) {
            // The date is not advanced, so lines keep going to the old day's file until a retry
            // succeeds.
            nextDayAtMs = nowMs + ROLL_RETRY_MS
            return
        }
        currentDay = dayKey(nowMs)
        nextDayAtMs = startOfNextDay(nowMs)
        dir?.let { pruneOldDiagLogs(it, nowMs) }
        f.appendText(
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(nowMs)) +
                " [app] ──── 跨日续写 $currentDay ────\n"
        )
    }

    /**
     * 把当前 `diag.log` 归档成 `diag-<day>.log`。
     * 目标不存在时直接改名；否则把内容追加进已有归档，再删除或清空 `diag.log`。
     * 返回是否归档成功。
     */
    private fun archive(f: File, day: String): Boolean {
        val dst = File(f.parentFile, "$ARCHIVE_PREFIX$day.log")
        // With no live file there is nothing to archive, so the roll goes ahead.
        if (!f.exists()) return true
        // A rename is tried only when no archive for that day exists yet, because a rename would
        // otherwise replace the existing one.
        if (!dst.exists() && f.renameTo(dst)) return true
        // 改名不成（目标已存在等）：整份追加进归档
        if (runCatching { dst.appendBytes(f.readBytes()) }.isFailure) return false
        // 删不掉就清空，内容已在归档里
        if (!f.delete()) runCatching { RandomAccessFile(f, "rw").use { it.setLength(0) } }
        // Reports success once the bytes are in the archive, even if `diag.log` could be neither
        // deleted nor emptied.
        return true
    }

    /**
     * 当天日志超限时，**丢掉最早半截、只保留更近的半截**：
     * 从中点向后找第一个换行当裁切点，按行裁切；没有换行时丢掉全部。
     */
    private fun maybeTrimDiagLog(f: File) {
        val data = f.readBytes()
        var cut = data.size / 2
        // For example, with 10 bytes the cut starts at 5. A newline at 7 keeps bytes 8–9. With no
        // newline the cut reaches 10, and `(cut + 1)` is clamped to 10, leaving an empty file.
        while (cut < data.size && data[cut] != '\n'.code.toByte()) cut++   // 从中点向后推到换行
        f.writeBytes(data.copyOfRange((cut + 1).coerceAtMost(data.size), data.size))
    }

    /** 次日零点（按默认时区），[log] 的跨日判断门限。 */
    private fun startOfNextDay(ms: Long): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = ms
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        // The day is added after the clock fields are zeroed, so the result is the next midnight
        // in the default time zone.
        c.add(Calendar.DAY_OF_MONTH, 1)
        return c.timeInMillis
    }

    /**
     * 解析归档文件名 `diag-<YYYY-MM-DD>.log` 的日期部分；非归档名返回 null
     * （把 `diag.log` 本体与其他文件隔开，剪枝/枚举只碰归档日志）。
     */
    private fun archiveDay(name: String): String? {
        if (!name.startsWith(ARCHIVE_PREFIX) || !name.endsWith(".log")) return null
        val day = name.removePrefix(ARCHIVE_PREFIX).removeSuffix(".log")
        // Only a 10-character value with two dashes counts as a day, so `diag.log` and unrelated
        // files return null.
        return if (day.length == 10 && day.count { it == '-' } == 2) day else null
    }

    /** 删掉最近 [RETAIN_DAYS] 天（含今天）之外的旧归档（日期字符串可直接字典序比较）。 */
    private fun pruneOldDiagLogs(filesDir: File, nowMs: Long) {
        // With `RETAIN_DAYS` = 7 the cutoff is six days before today, so today plus the six prior
        // days survive.
        val cutoff = dayKey(nowMs - (RETAIN_DAYS - 1) * 86_400_000L)
        filesDir.listFiles()?.forEach { f ->
            val day = archiveDay(f.name) ?: return@forEach
            if (day < cutoff) f.delete()
        }
    }

    /** 一个自然日的日志（同日多份合并）及其总字节数。 */
    data class DayLog(val day: String, val files: List<File>, val bytes: Long)

    /** 盘上现有的日志，按自然日分组，新日在前；空文件不计。 */
    fun availableLogs(filesDir: File? = dir): List<DayLog> {
        filesDir ?: return emptyList()
        val byDay = LinkedHashMap<String, MutableList<File>>()
        synchronized(lock) {
            filesDir.listFiles()?.filter { it.isFile && it.length() > 0 }
                ?.sortedBy { it.name }
                ?.forEach { archiveDay(it.name)?.let { d -> byDay.getOrPut(d) { ArrayList() }.add(it) } }
        val f = File(filesDir, "diag.log")
        // For the bound directory the live file belongs to `currentDay`; for any other directory
        // its day comes from the modification time.
        val cur = if (filesDir == dir && currentDay.isNotEmpty()) currentDay else dayKey(f.lastModified())
        // Added after that day's archives, so the live file comes last in its day's list.
        if (f.isFile && f.length() > 0) byDay.getOrPut(cur) { ArrayList() }.add(f)
        }
        return byDay.map { (d, fs) -> DayLog(d, fs, fs.sumOf { it.length() }) }
            .sortedByDescending { it.day }
    }

    /** [day] 的所有日志文件；day=null 时取最近一天，找不到时为空。 */
    fun filesFor(day: String?): List<File> =
        availableLogs().let { logs -> if (day != null) logs.find { it.day == day } else logs.firstOrNull() }?.files
            ?: emptyList()

    /** 可读短日期（去掉年份）：`2026-07-05`→`07-05`。 */
    fun shortDay(day: String) = day.takeLast(5)
}
