/*
 * Robolectric tests for log reporting: LogReport.submit posts the given log files to a
 * MockWebServer and turns the reply into null on success or a user-facing error text, and
 * DiagLog.availableLogs groups a directory's logs by day. Each test gets its own mock server and
 * temporary directory, and close shuts and deletes both after the test.
 */
package com.dormelin.android

import java.io.File
import java.nio.file.Files
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogReportTest {
    private val server = MockWebServer()
    /**
     * JUnit makes a new instance for each test, so each test writes into a fresh directory.
     */
    private val dir: File = Files.createTempDirectory("logs").toFile()

    @After
    fun close() {
        server.shutdown()
        dir.deleteRecursively()
    }

    /**
     * The description keeps its surrounding spaces and the session id is twelve characters; the
     * title checked below shows the text trimmed and the id cut to its first eight characters,
     * abcdef12.
     */
    private fun submit(files: List<File>) = LogReport.submit(server.url("/").toString(), "token", "aa", " 卡顿 ",
        "abcdef123456", "3.1.10", "46", files, "2026-12-15")

    @Test
    fun submitSendsTheDaysFilesAndReadsTheReply() {
        val files = listOf(File(dir, "diag-2026-12-15.log").apply { writeText("first\n") },
            File(dir, "diag.log").apply { writeText("second\n") })
        server.enqueue(MockResponse().setBody("""{"code":0}"""))
        // A body with code 0 counts as success, which submit reports as null.
        assertNull(submit(files))
        val request = server.takeRequest()
        assertEquals("/api/v1/user/feedback" to "Bearer token", request.path to request.getHeader("Authorization"))
        val body = request.body.readUtf8()
        assertTrue(body.contains("first\nsecond\n"))
        assertTrue(body.contains("[3.1.10]卡顿 · 会话 abcdef12"))
        assertTrue(body.contains("-diag-2026-12-15.log\""))
        server.enqueue(MockResponse().setResponseCode(413))
        // The two files hold 6 and 7 bytes, 13 in all, which the size message shows as 0 MB.
        assertEquals("日志过大(0 MB),服务器拒收(HTTP 413)", submit(files))
        server.enqueue(MockResponse().setBody("""{"code":401,"msg":"expired"}"""))
        // A code of 401 in the body gives the sign-in-again text; the msg field is not shown.
        assertEquals("登录已过期,请重新登录后再上报", submit(files))
    }

    @Test
    fun daysGroupArchivesWithTheLiveFileNewestFirst() {
        File(dir, "diag-2026-12-14.log").writeText("a")
        File(dir, "diag-2026-12-15.log").writeText("bb")
        // The empty archive and the file without the diag name are expected to be left out of the
        // result.
        File(dir, "diag-2026-12-13.log").writeText("")
        File(dir, "notes.log").writeText("x")
        val live = File(dir, "diag.log").apply { writeText("ccc") }
        // The live file joins the newest day only through its modification time.
        live.setLastModified(DiagLogDays.at("2026-12-15"))
        val days = DiagLog.availableLogs(dir)
        assertEquals(listOf("2026-12-15", "2026-12-14"), days.map { it.day })
        assertEquals(listOf("diag-2026-12-15.log", "diag.log"), days[0].files.map { it.name })
        // The two bytes of the archive plus the three of the live file give 5.
        assertEquals(5L, days[0].bytes)
    }
}

private object DiagLogDays {
    /**
     * Parses the day at hour 12 in the default time zone, so the stamp lies well inside that day.
     */
    fun at(day: String): Long = java.text.SimpleDateFormat("yyyy-MM-dd HH", java.util.Locale.US).parse("$day 12")!!.time
}
