package com.dormelin.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/** A Scheduler on one real thread, like the services' worker. */
class ThreadScheduler : Scheduler {
    val executor = Executors.newSingleThreadScheduledExecutor()
    // Sockets may still report after a test has shut the thread down; those reports are dropped.
    override fun later(delayMs: Long, action: () -> Unit) { runCatching { executor.schedule(action, delayMs, TimeUnit.MILLISECONDS) } }
    override fun nowMs(): Long = System.nanoTime() / 1_000_000
    override fun post(action: () -> Unit) { runCatching { executor.execute(action) } }

    /** Runs [action] on the scheduler's thread and waits for its result. */
    fun <T> run(action: () -> T): T = executor.submit(action).get(5, TimeUnit.SECONDS)
}

/** Runs the main looper until [condition] holds, for at most [seconds]. */
fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Every visible text under [root], in order. */
fun texts(root: View): List<String> = buildList {
    fun walk(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) add(view.text.toString())
        if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
    }
    walk(root)
}

/** The clickable view that carries [text] (the text itself or its nearest clickable parent). */
fun find(root: View, text: String): View {
    fun walk(view: View): View? {
        if (view is TextView && view.text.toString() == text) {
            var target: View = view
            while (!target.isClickable && target.parent is View) target = target.parent as View
            if (target.isClickable) return target
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it))?.let { found -> return found } }
        return null
    }
    return walk(root) ?: error("no view with text $text in ${texts(root)}")
}

/** The input field whose hint is [hint]. */
fun field(root: View, hint: String): android.widget.EditText {
    fun walk(view: View): android.widget.EditText? {
        if (view is android.widget.EditText && view.hint?.toString() == hint) return view
        if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it))?.let { found -> return found } }
        return null
    }
    return walk(root) ?: error("no field $hint")
}

/** A server side that records what the uplink sends and answers with [reply]. */
class Peer(val reply: (WebSocket, JSONObject) -> Unit) : WebSocketListener() {
    val texts = LinkedBlockingQueue<JSONObject>()
    val binaries = LinkedBlockingQueue<ByteString>()
    override fun onMessage(webSocket: WebSocket, text: String) {
        val json = JSONObject(text)
        texts.add(json)
        reply(webSocket, json)
    }
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) { binaries.add(bytes) }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    fun next(type: String): JSONObject {
        while (true) {
            val json = texts.poll(10, TimeUnit.SECONDS) ?: error("no $type")
            if (json.getString("type") == type) return json
        }
    }
}

/** The WebSocket address of [server] at /ws/stream. */
fun wsUrl(server: okhttp3.mockwebserver.MockWebServer) = server.url("/ws/stream").toString().replace("http", "ws")

/** A bare WebSocket server that answers every handshake with a close frame that has no status code. */
fun closingWithoutStatus(): String {
    val server = java.net.ServerSocket(0)
    val open = mutableListOf<java.net.Socket>()
    kotlin.concurrent.thread(isDaemon = true) {
        while (true) {
            val socket = runCatching { server.accept() }.getOrNull() ?: return@thread
            open.add(socket)
            val reader = socket.getInputStream().bufferedReader()
            val key = generateSequence { reader.readLine() }.first { it.startsWith("Sec-WebSocket-Key:", true) }.substringAfter(':').trim()
            val accept = (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encodeUtf8().sha1().base64()
            socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n").toByteArray() + byteArrayOf(0x88.toByte(), 0))
        }
    }
    return "ws://127.0.0.1:${server.localPort}/ws/stream"
}
