/*
 * Decides per decoded frame timestamp whether to show it, keeping at most the target rate.
 */
package com.dormelin.android

// 画面节流：超出目标 FPS 的帧直接丢弃。
class FramePacer(fps: Int) {
    /**
     * fps below 1 is treated as 1. At 30 fps the interval is 33 333 333 ns.
     */
    private val intervalNs = 1_000_000_000L / fps.coerceAtLeast(1)
    private var next = Long.MIN_VALUE

    // 给定解码帧的时间戳，决定是否显示；调度式（next += interval）不随帧率抖动漂移
    fun accept(timestampNs: Long): Boolean {
        // With next at 100 ms, a frame at 99 ms passes within the 2 ms tolerance, while one at 97
        // ms is dropped.
        if (next != Long.MIN_VALUE && timestampNs < next - JITTER_NS) return false
        next = when {
            next == Long.MIN_VALUE -> timestampNs + intervalNs
            timestampNs - next >= intervalNs -> timestampNs + intervalNs // 落后太多：重新对齐，不补空
            else -> next + intervalNs
        }
        return true
    }

    private companion object {
        const val JITTER_NS = 2_000_000L // 容忍捕获时钟的微小抖动，避免随机丢正好应显示的帧
    }
}
