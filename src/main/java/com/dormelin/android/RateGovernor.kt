package com.dormelin.android

import kotlin.math.abs

/**
 * Steers the encoder bitrate toward the capture target. Convergence is
 * proportional: measured error scales the current set point, then the result is
 * quantized to [STEP] and clamped between the floor and [maxBitrate].
 */
class RateGovernor(
    private val maxBitrate: Int,
    capture: CaptureSettings,
) {
    val enabled = capture.targetKbps > 0

    private val target = capture.targetKbps * 1000L
    /**
     * Capped at maxBitrate so the coerceIn ranges below are never empty, since coerceIn throws
     * when min exceeds max.
     */
    private val floor = minOf(capture.minBitrateKbps * 1000, maxBitrate)
    private val windowMs = capture.rateWindowMs
    private var accumulatedMs = 0L
    private var bytes = 0L
    private var lastMs: Long? = null

    var setpoint = maxBitrate
        private set

    fun onFrame(nowMs: Long, frameBytes: Int, excluded: Boolean): Int? {
        if (!enabled) return null
        val previous = lastMs
        lastMs = nowMs
        // An excluded frame still moves lastMs, so neither its bytes nor the gap before it are
        // counted.
        if (previous == null || excluded) return null
        // Clamped to 0..MAX_GAP_MS, so a backwards clock or a long stall cannot distort the
        // window.
        accumulatedMs += (nowMs - previous).coerceIn(0, MAX_GAP_MS)
        bytes += frameBytes
        if (accumulatedMs < windowMs) return null

        // Bits per second. For example, 250,000 bytes over 1,000 ms gives 2,000,000.
        val measured = bytes * 8 * 1_000 / accumulatedMs
        accumulatedMs = 0
        bytes = 0
        // Only act once the measured rate exceeds the target by more than 10%.
        if (measured * 100 <= target * 110) return null

        // Example: setpoint 4,000,000, target 2,000,000 and measured 3,000,000 give 2,666,666,
        // which quantizes to 2,650,000.
        val proposed = (setpoint * target / measured)
            .coerceIn(floor.toLong(), maxBitrate.toLong())
        val quantized = (((proposed + STEP / 2) / STEP) * STEP)
            .coerceIn(floor.toLong(), maxBitrate.toLong())
        // Ignore changes smaller than 5% of the current set point.
        if (abs(quantized.toInt() - setpoint) * 100L < setpoint * 5L) return null
        setpoint = quantized.toInt()
        return setpoint
    }

    companion object {
        const val STEP = 50_000L
        const val MAX_GAP_MS = 1_000L
    }
}
