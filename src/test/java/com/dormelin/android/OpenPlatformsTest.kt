/*
 * Plain JUnit tests for the open-platform list. ClientConfigClient.fetch reads open_platforms from
 * a MockWebServer reply into a Result. OpenPlatformState combines the server's set with the
 * bundled one and commits it only while unlocked, and OpenPlatformSync skips the fetch when the
 * server address gives no HTTP base.
 */
package com.dormelin.android

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OpenPlatformsTest {
    private val server = MockWebServer()

    @After
    fun close() = server.shutdown()

    /**
     * Each call queues one reply and then makes one fetch, so every call reads its own response.
     */
    private fun fetch(body: String, status: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(status).setBody(body)).let {
            ClientConfigClient().fetch(server.url("/client/config").toString())
        }

    @Test
    fun clientConfigReadsTheOpenKeysAndFailsOnErrorsAndBadBodies() {
        assertEquals(setOf("wpk", "aa"), fetch("""{"code":0,"msg":"ok","data":{"open_platforms":["wpk","aa"]}}""").getOrThrow())
        // A nonzero code becomes a LoginFailure that carries the code and msg.
        val refused = fetch("""{"code":403,"msg":"维护中"}""").exceptionOrNull() as LoginFailure
        assertEquals(403 to "维护中", refused.code to refused.message)
        // A body without the list and a body that is not JSON both fail.
        assertTrue(fetch("""{"code":0,"data":{}}""").isFailure)
        assertTrue(fetch("<html>", 200).isFailure)
        // An HTTP 502 with an empty body gives code -502.
        assertEquals(-502, (fetch("", 502).exceptionOrNull() as LoginFailure).code)
    }

    @Test
    fun syncKeepsTheBundledSetWhenTheServerAddressYieldsNoBase() {
        val state = OpenPlatformState(setOf("wpk", "aa"), setOf("wpk"))
        state.offer(setOf("aa"))
        val fetched = mutableListOf<String>()
        // The cache throws on any use and the fetch only records URLs, so the test fails if
        // refresh reads or writes anything; both executors run their work inline.
        val sync = OpenPlatformSync(state, object : OpenPlatformCache {
            override fun read(base: String): Set<String>? = error("no base to read")
            override fun write(base: String, keys: Set<String>) = error("no base to write")
        }, { url -> fetched += url; Result.success(emptySet()) }, { it() }, { it() })
        // This WebSocket address with an /api path yields no HTTP base.
        assertNull(ClientConfig.httpBase("wss://vision.service.example/api"))
        sync.refresh("wss://vision.service.example/api")
        assertTrue(fetched.isEmpty())
        // With no base, refresh fetches nothing and drops the earlier aa offer, leaving the
        // bundled wpk.
        assertEquals(setOf("wpk"), state.latest)
        assertFalse(sync.follow("https://other.example"))
    }

    @Test
    fun serverSetDecidesOnlyTheKeysItKnowsAndWaitsWhileLocked() {
        val state = OpenPlatformState(setOf("wpk", "aa"), setOf("wpk"))
        state.offer(setOf("aa"))
        // The holdem keys the server decides are the catalogue's; wpk stays bundled.
        assertEquals(setOf("aa", "wpk"), state.latest)
        // While locked, apply returns false and the applied set stays wpk.
        assertFalse(state.apply(locked = true))
        assertEquals(setOf("wpk"), state.applied)
        assertTrue(state.apply(locked = false))
        assertEquals(setOf("aa", "wpk"), state.applied)
    }
}
