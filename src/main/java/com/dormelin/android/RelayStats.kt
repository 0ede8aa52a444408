/*
 * Buffers frame durations, and each time the window fills it returns nearest-rank p50, p95 and max
 * in milliseconds, plus the skip count, then starts over.
 */
package com.dormelin.android

import kotlin.math.ceil

/** Collects per-frame durations in nanoseconds and summarizes them in
 *  milliseconds once [window] samples have been recorded. */
class RelayStats(private val window: Int = 100) {
    private val samples = LongArray(window)
    private var count = 0
    private var skipped = 0L

    fun skip() {
        skipped++
    }

    fun record(durationNs: Long): RelaySummary? {
        samples[count++] = durationNs
        return if (count < window) null else flush()
    }

    fun flush(): RelaySummary? {
        if (count == 0) return null
        val sorted = samples.copyOf(count)
        sorted.sort()

        // Nearest rank: with 100 samples, 0.95 picks sorted index 94.
        fun rank(quantile: Double): Double =
            sorted[(ceil(quantile * count).toInt() - 1).coerceIn(0, count - 1)] / 1e6

        val summary = RelaySummary(count, rank(0.5), rank(0.95), sorted.last() / 1e6, skipped)
        // Resetting both counters starts the next window empty.
        count = 0
        skipped = 0
        return summary
    }
}
