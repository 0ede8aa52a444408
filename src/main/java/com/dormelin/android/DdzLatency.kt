/*
 * Remembers when each frame pts was captured, and when an overlay text is first shown, logs and
 * returns now minus that capture time.
 */
package com.dormelin.android

class DdzLatency(private val capacity: Int = 512, private val log: (String) -> Unit) {
    private val captured = LinkedHashMap<Long, Long>()
    private var lastText = ""

    @Synchronized fun captured(ptsMs: Long, wallMs: Long) {
        captured[ptsMs] = wallMs
        // Insertion order makes this drop the oldest pts first.
        while (captured.size > capacity) captured.remove(captured.keys.first())
    }

    @Synchronized fun reset() {
        captured.clear()
        lastText = ""
    }

    @Synchronized fun shown(text: String, state: String, ptsMs: Long?, nowMs: Long): Long? {
        // Repeated text is not timed, so only changes count.
        if (text == lastText) return null
        lastText = text
        val wall = ptsMs?.let { captured[it] }
        if (wall == null) {
            log("浮窗 帧未知 pts=$ptsMs 状态=$state")
            return null
        }
        val latency = nowMs - wall
        log("浮窗耗时 ${latency}ms pts=$ptsMs 状态=$state")
        return latency
    }
}
