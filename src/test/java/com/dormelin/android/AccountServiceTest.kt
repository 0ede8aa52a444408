/*
 * Drives LoginClient against a MockWebServer and checks both the requests it sends and how it
 * reads the replies. Each step queues a canned reply, makes one client call, then reads the
 * recorded request with takeRequest, so replies and calls must stay in the same order. Error
 * bodies and HTTP statuses are checked as LoginFailure codes and messages.
 */
package com.dormelin.android

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountServiceTest {
    private val server = MockWebServer()
    /**
     * A new client is built on each access, pointed at the mock server with the trailing slash
     * trimmed; the asserted request paths bring their own leading slash.
     */
    private val client get() = LoginClient(server.url("/").toString().trimEnd('/'))

    @After
    fun close() = server.shutdown()

    /**
     * MockWebServer serves queued replies first in, first out, so each reply is queued before the
     * call it answers.
     */
    private fun reply(body: String, status: Int = 200) = server.enqueue(MockResponse().setResponseCode(status).setBody(body))

    @Test
    fun signInSendsCodeLogsInBindsAndReadsDevices() {
        reply("""{"code":0,"msg":"ok"}""")
        client.sendVerifyCode("a+b@example.com")
        val send = server.takeRequest()
        // The plus sign and the at sign in the address reach the query percent-encoded.
        assertEquals("GET /api/v1/user/verify_code?email=a%2Bb%40example.com", "${send.method} ${send.path}")
        reply("""{"code":0,"data":{"access_token":"token"}}""")
        assertEquals("token", client.login("a@example.com", "123456"))
        assertEquals("123456", JSONObject(server.takeRequest().body.readUtf8()).getString("verify_code"))
        // 501 (binding not finished yet) is swallowed; the device list then decides.
        reply("""{"code":501}""")
        client.bindMachine("token", "machine", "Pixel", "wpk")
        assertEquals("Bearer token", server.takeRequest().getHeader("Authorization"))
        reply("""{"code":0,"data":{"bind_machines":[{"id":"machine","name":"Pixel"},{"id":"machine","name":"again"}],
            "is_maximum_machine":false,"gas":1200}}""")
        val devices = client.fetchDevices("token")
        // The second entry repeats the id machine, and only the first one is expected to remain.
        assertEquals(listOf(BoundDevice("machine", "Pixel")), devices.devices)
        assertTrue(devices.contains("machine"))
    }

    @Test
    fun failuresCarryTheirCodeAndMessage() {
        // Queues one reply, expects fetchUserInfo to throw, and returns the failure's code and
        // message as a pair.
        fun failure(body: String, status: Int = 200): Pair<Int, String?> {
            reply(body, status)
            return assertThrows(LoginFailure::class.java) { client.fetchUserInfo("token") }.let { it.code to it.message }
        }
        assertEquals(201 to "验证码错误或已过期,请重新获取", failure("""{"code":201}"""))
        assertEquals(401 to "登录已失效，请重新登录", failure("", 401))
        // A 500 status becomes code -500, while the 401 above keeps its own number.
        assertEquals(-500 to "账号服务请求失败，请稍后重试", failure("", 500))
        // A code sent as a string rather than a number counts as a malformed reply, with code -1.
        assertEquals(-1 to "网络不可达或响应异常", failure("""{"code":"0"}"""))
        reply("""{"code":0,"data":{"bind_machines":[],"is_maximum_machine":false,"gas":1.5}}""")
        // A fractional gas value is refused as malformed as well.
        assertEquals(-1, assertThrows(LoginFailure::class.java) { client.fetchDevices("token") }.code)
    }

    @Test
    fun ddzProductPageNeedsAnAccountAndReadsQuotaAndPrices() {
        // No account can be read in this build, so the page closes at once.
        assertTrue(Robolectric.buildActivity(DdzProductActivity::class.java).setup().get().isFinishing)
        reply("""{"code":0,"data":{"gas":100,"is_force_update":false,"expires":null,
            "free_games":{"platform_name":"wlsc","remaining":3},"ddz_prices":{"default_1":10,"default_9":80,"other":5}}}""")
        // Only the default_N price keys are kept, keyed by N: default_1 gives 1 to 10, default_9
        // gives 9 to 80, and other is dropped.
        assertEquals(DdzProductInfo(100, 3, mapOf(1 to 10L, 9 to 80L), null, false), client.fetchDdzProduct("token"))
        assertEquals("wlsc", JSONObject(server.takeRequest().body.readUtf8()).getString("platform_name"))
        // A negative gas value makes the whole product reply fail.
        reply("""{"code":0,"data":{"gas":-1,"is_force_update":false,"expires":null}}""")
        assertThrows(LoginFailure::class.java) { client.fetchDdzProduct("token") }
    }
}
