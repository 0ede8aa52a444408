/*
 * Tests DdzAccountSessions.list against a MockWebServer, covering one listed page and a refused
 * reply, and the frame adviceHudFallback chooses among the server HUD, advice text and a waiting
 * frame.
 */
package com.dormelin.android

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PublicCallsTest {
    private val server = MockWebServer()

    @After
    fun close() = server.shutdown()

    @Test
    fun accountSessionsListAPageAndMapRefusals() {
        // A WebSocket address on the mock server's port; the request still reaches that server
        // over HTTP.
        val endpoint = "ws://localhost:${server.port}"
        server.enqueue(MockResponse().setBody("""{"schema":1,"game":"ddz","platformName":"wlsc","nextAfter":null,
            "items":[{"sessionId":"abcdef123456","generation":3,"started":true,"settled":true,"actions":12}]}"""))
        val page = DdzAccountSessions().list(endpoint, "token", "machine")
        // One item becomes a resume point of id and generation plus a label with the settled
        // state, 12 actions and the id's first eight characters.
        assertEquals(listOf(DdzRemoteSession(DdzResumePoint("abcdef123456", 3), "结算已确认 · 12 条动作 · abcdef12")), page.items)
        val request = server.takeRequest()
        // The first page sends an empty after value, and the machine id goes in
        // X-Cloud-Machine-ID.
        assertEquals("/api/ddz/sessions?after=" to "machine", request.path to request.getHeader("X-Cloud-Machine-ID"))
        server.enqueue(MockResponse().setResponseCode(409))
        val refused = assertThrows(LoginFailure::class.java) { DdzAccountSessions().list(endpoint, "token", "machine") }
        // HTTP 409 is thrown as a LoginFailure with code 409 and the unreadable-stored-session
        // message.
        assertEquals(409 to "服务器保存的会话暂不可读取，原资料仍保留", refused.code to refused.message)
    }

    @Test
    fun adviceHudFallbackPrefersTheServerHudThenAdvice() {
        // This local server frame hides the mock server field inside this test.
        val server = HUDFrame("Raise 3", "advice")
        assertEquals(server, adviceHudFallback(server, true, "Fold"))
        // When the flag is false, non-empty advice becomes an advice frame; empty advice gives the
        // waiting frame.
        assertEquals(HUDFrame("Fold", "advice"), adviceHudFallback(server, false, "Fold"))
        assertEquals(HUDFrame("等待服务器状态", "waiting"), adviceHudFallback(server, false, ""))
    }
}
