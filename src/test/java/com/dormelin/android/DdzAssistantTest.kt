/*
 * Tests the DDZ manual assistant: DdzClient's protocol handling against a mock WebSocket peer, the
 * assistant service's start and stop through DdzAssistantBridge, and the assistant page with
 * capture closed. header and snapshot build the server messages, all for session s1 at generation
 * 1. client queues the WebSocket upgrade, registers an observer that queues every DdzView, and
 * starts the client on the scheduler. Tests then read what the client sent from the peer and wait
 * for a view that matches a condition.
 */
package com.dormelin.android

import android.content.Intent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class DdzAssistantTest {
    private val server = MockWebServer()
    private val scheduler = ThreadScheduler()
    /**
     * A 40-character pairing code used by every client started here.
     */
    private val pairing = "p".repeat(40)

    @After
    fun close() {
        scheduler.executor.shutdownNow()
        server.shutdown()
    }

    /**
     * Every server message shares schema 2, game ddz, manual mode and a sequence number.
     */
    private fun header(type: String, sequence: Int) = JSONObject().put("type", type).put("schema", 2)
        .put("game", "ddz").put("mode", "manual").put("sequence", sequence)

    /** A welcome (or, with [receipt], an update) for session s1 at generation 1. */
    private fun snapshot(type: String, sequence: Int, video: Boolean = false, resumed: Boolean = false,
                         durable: Boolean = false, receipt: JSONObject? = null) = header(type, sequence).apply {
        put("resumed", resumed)
        put("capabilities", JSONObject().put("manual", true).put("video", video).put("modelValues", true)
            .put("autoRecognize", video).put("durableSessions", durable))
        put("snapshot", JSONObject().put("schema", 1).put("game", "ddz").put("ruleSetId", DdzRuleSets.STANDARD)
            .put("sessionId", "s1").put("generation", 1)
            .put("state", JSONObject().put("token", JSONObject().put("revision", 0).put("roundId", "r1"))
                .put("actor", 0).put("mySeat", 0).put("started", true)))
        put("presentation", JSONObject().put("canCommit", true).put("canUndo", false).put("hand", "3 4 5")
            .put("target", "").put("remaining", "").put("status", "出牌中").put("history", JSONArray()))
        put("advice", JSONObject().put("status", "idle").put("text", ""))
        // Only video snapshots carry HUD, video and capture blocks; the service test reads its HUD
        // from here.
        if (video) {
            put("hud", JSONObject().put("gen", 1).put("text", "等待发牌").put("state", "waiting"))
            put("video", JSONObject().put("status", "idle").put("needKeyframe", false).put("text", ""))
            put("capture", JSONObject().put("fps", 8).put("bitrate_kbps", 2000))
        }
        // A receipt makes the update the answer to one command, matched by commandId.
        receipt?.let { put("receipt", it) }
    }.toString()

    private fun client(peer: Peer, sessions: DdzSessionStorage? = null): Pair<DdzClient, LinkedBlockingQueue<DdzView>> {
        // The upgrade is queued and the observer set before start, so the very first view is
        // caught too.
        server.enqueue(MockResponse().withWebSocketUpgrade(peer))
        val views = LinkedBlockingQueue<DdzView>()
        val client = DdzClient(scheduler, sessions = sessions)
        client.observer = { views.add(it) }
        scheduler.run { client.start(wsUrl(server), pairing) }
        return client to views
    }

    private fun LinkedBlockingQueue<DdzView>.await(test: (DdzView) -> Boolean): DdzView {
        // Views that fail the test are dropped, and ten seconds without any view is an error.
        while (true) poll(10, TimeUnit.SECONDS)?.let { if (test(it)) return it } ?: error("no view")
    }

    @Test
    fun serviceConnectsTheBridgeRequestAndStopTearsEverythingDown() {
        ShadowSettings.setCanDrawOverlays(true)
        val peer = Peer { socket, json -> if (json.getString("type") == "hello") socket.send(snapshot("ddz_manual_welcome", 1, video = true)) }
        server.enqueue(MockResponse().withWebSocketUpgrade(peer))
        // The page claims the operation first; at the end the service must have released it.
        assertTrue(ClientState.claimOperation("page"))
        DdzAssistantBridge.request = DdzAssistantBridge.Request("page", { client, app, table ->
            client.start(wsUrl(server), pairing, true, true, app, table)
        }, { true })
        val controller = Robolectric.buildService(DdzAssistantService::class.java,
            Intent().putExtra(DdzAssistantService.EXTRA_CONSENT, Intent("consent")))
        val service = controller.create().startCommand(0, 1).get()
        val hello = peer.next("hello")
        // The hello carries schema 2, video and automatic recognition, and the jj app in the lobby
        // in classic mode.
        assertEquals(listOf(2, true, true, "jj", "lobby", "classic"),
            listOf("schema", "video", "autoRecognize", "gameApp", "gameScene", "gameMode").map { hello.get(it) })
        // The welcome offers video, so the service asks for it.
        peer.next("video_start")
        waitFor { ClientState.value.connection == "已连接 · 云端自动识别与建议" }
        assertTrue(ClientState.value.running)
        assertEquals(GameBusiness.DDZ, ClientState.value.captureBusiness)
        // The HUD state comes from the welcome's hud block, at generation 1.
        assertEquals(HUDFrame("等待发牌", "waiting", gen = 1), ClientState.value.hud)
        // The stop action comes first, then destroy; after that the peer must receive bye.
        service.onStartCommand(Intent(DdzAssistantService.ACTION_STOP), 0, 2)
        controller.destroy()
        peer.next("bye")
        waitFor { !ClientState.value.running && !ClientState.value.stopping }
        // Teardown clears the bridge request and releases the page's operation.
        assertNull(DdzAssistantBridge.request)
        assertFalse(ClientState.ownsOperation("page"))
    }

    @Test
    fun assistantPageKeepsCaptureClosedInThisBuild() {
        val activity = Robolectric.buildActivity(DdzAssistantActivity::class.java).setup().get()
        find(activity.window.decorView, "开始录屏").performClick()
        // Without a chosen DDZ business, the start button raises an alert and files no bridge
        // request.
        assertEquals("请先选择斗地主业务", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertNull(DdzAssistantBridge.request)
    }

    @Test
    fun welcomeMustMatchTheRequestedSession() {
        val peer = Peer { socket, json ->
            if (json.getString("type") == "hello") socket.send(snapshot("ddz_manual_welcome", 1, resumed = true))
        }
        val (_, views) = client(peer)
        assertEquals("服务协议不匹配，已断开", views.await { !it.active }.message)
    }

    @Test
    fun commandWaitsForItsReceiptAndShowsARefusal() {
        val peer = Peer { socket, json ->
            when (json.getString("type")) {
                "hello" -> socket.send(snapshot("ddz_manual_welcome", 1))
                "ddz_command" -> socket.send(snapshot("ddz_update", 2, receipt = JSONObject()
                    .put("commandId", json.getJSONObject("command").getString("commandId")).put("ok", false)
                    .put("error", JSONObject().put("message", "牌型不符"))))
            }
        }
        val (client, views) = client(peer)
        views.await { it.connected }
        scheduler.run { client.command("commit", JSONObject().put("cards", JSONArray())) }
        // Before the receipt arrives, the view is pending with a waiting advice.
        assertEquals("等待确认", views.await { it.pending }.advice)
        val refused = views.await { !it.pending }
        // The refusal shows the error message after a fixed prefix.
        assertEquals("未确认：牌型不符", refused.message)
        // Read after the views, the command the peer recorded still shows the commit op.
        assertEquals("commit", peer.next("ddz_command").getJSONObject("command").getString("op"))
    }

    @Test
    fun archivesArriveAsAPageAndAFailedResumeSaveDisconnects() {
        val peer = Peer { socket, json ->
            when (json.getString("type")) {
                "hello" -> socket.send(snapshot("ddz_manual_welcome", 1, durable = true))
                "archives" -> socket.send(header("ddz_archives", 2).put("sessionId", "s1").put("generation", 1)
                    .put("requestId", json.getLong("requestId")).put("nextBefore", 0).put("items", JSONArray().put(
                        JSONObject().put("roundId", "r0").put("presentation", JSONObject().put("status", "已结算")
                            .put("history", JSONArray().put("地主 出 3"))
                            .put("business", JSONObject().put("reportStatus", "not_submitted").put("summary", "")
                                .put("settlementSummary", "").put("reportText", "").put("settlementConfirmed", true)))))
                    .toString())
            }
        }
        val saved = mutableListOf<DdzResumePoint>()
        val (client, views) = client(peer, object : DdzSessionStorage {
            override fun load(endpoint: String, pairing: String): DdzResumePoint? = null
            override fun save(endpoint: String, pairing: String, point: DdzResumePoint) { saved += point }
        })
        views.await { it.connected }
        // By the time the connected view shows, one point was saved, for session s1 at generation
        // 1.
        assertEquals(listOf(DdzResumePoint("s1", 1)), saved)
        val pages = LinkedBlockingQueue<DdzArchivePage>()
        scheduler.run { client.archivesObserver = { pages.add(it) }; client.requestArchives() }
        val round = pages.poll(10, TimeUnit.SECONDS)!!.items.single()
        assertEquals("r0" to "已结算", round.roundId to round.status)
        // A round's details end with the confirmed-action heading, a blank line and the history.
        assertTrue(round.details.endsWith("已确认动作：\n\n地主 出 3"))

        val failing = Peer { socket, json -> if (json.getString("type") == "hello") socket.send(snapshot("ddz_manual_welcome", 1, durable = true)) }
        val (_, stopped) = client(failing, object : DdzSessionStorage {
            override fun load(endpoint: String, pairing: String): DdzResumePoint? = null
            // A save that throws ends the session rather than letting it run without a resume
            // point.
            override fun save(endpoint: String, pairing: String, point: DdzResumePoint) = error("disk full")
        })
        assertEquals("会话恢复信息无法安全保存，已断开；请检查本机存储", stopped.await { !it.active }.message)
    }

    @Test
    fun closeCodesEndTheSessionWithTheirReason() {
        // The peer closes on hello with the given code and reason; the message of the first
        // inactive view is returned.
        fun closedWith(code: Int, reason: String): String {
            val peer = Peer { socket: WebSocket, json -> if (json.getString("type") == "hello") socket.close(code, reason) }
            return client(peer).second.await { !it.active }.message
        }
        // 4409 maps to a fixed message even when the reason is empty.
        assertEquals("连接已被另一页面接管", closedWith(4409, ""))
        // For 4400 the reason text selects a scene-specific message.
        assertEquals("云端自动识别暂不支持自建房；请把场景改回大厅或「不指定」后重试",
            closedWith(4400, "autoRecognize unsupported for gameScene room"))
        // A close without a status code is answered and retried well before the welcome timeout.
        val views = LinkedBlockingQueue<DdzView>()
        val client = DdzClient(scheduler).also { it.observer = { view -> views.add(view) } }
        scheduler.run { client.start(closingWithoutStatus(), pairing) }
        // A five-second poll that returns nothing ends the sequence, and any then returns false.
        assertTrue(generateSequence { views.poll(5, TimeUnit.SECONDS) }.any { it.message == "正在重连，未确认的操作不会自动重发" })
    }
}
