/*
 * The caller passes each encoded output frame to onFrame and applies the Action it returns.
 * Non-keyframe sizes go into a one-second rolling byte window, and keyframe sizes go into a short
 * history used for the median. boostUntilMs is the only boost state: a Boost sets it, and no new
 * trigger is checked until the matching Restore clears it.
 */
package com.dormelin.android

/**
 * 短爆提码 + 饥饿关键帧识别。两类场景都只在本端上行有余量（headroom）时才真正提码：
 *  ① 运动编码爆：1s 滚动字节折合码率显著高于基码 → 抬码 burst_boost_ms；
 *  ② 饥饿关键帧：单个关键帧大小远低于近期关键帧中位数 → 抬码并请求关键帧。
 * Boost 跑满 [CaptureSettings.burstBoostMs] 或失去 headroom 即回落基码。纯逻辑，无 Android 依赖。
 */
class BurstBoost(baseBitrate: Int, private val maxBitrate: Int,
                 private val capture: CaptureSettings) {
    var baseBitrate: Int = baseBitrate
        private set
    /**
     * For example, a base of 4,000,000 at 300 percent gives 12,000,000, lowered to maxBitrate if
     * that is smaller. The Long math keeps the product from overflowing Int.
     */
    private val boostBitrate: Int get() = (baseBitrate.toLong() *
            capture.burstBoostPercent / 100).coerceAtMost(maxBitrate.toLong()).toInt()
    /**
     * This is false when maxBitrate is at or below the base, because the capped boost could never
     * exceed the base.
     */
    private val enabled: Boolean
        get() = capture.burstBoostPercent > 100 && boostBitrate > baseBitrate

    fun setBase(bitrate: Int) { baseBitrate = bitrate }
    val boosting: Boolean get() = boostUntilMs != null

    sealed interface Action {
        data class Boost(val bitrate: Int, val requestKeyframe: Boolean, val reason: String) : Action
        data class Restore(val bitrate: Int, val reason: String) : Action
        /** 无 headroom：提码不应用，仅报告。*/
        data class Skipped(val reason: String) : Action
    }

    private var boostUntilMs: Long? = null
    private var lastSkipMs: Long? = null
    /**
     * The window holds only non-keyframes, so keyframe bytes never count toward the burst trigger.
     */
    private val window = ArrayDeque<LongArray>() // {ts, bytes}
    private var windowBytes = 0L
    private val keyframes = ArrayDeque<Int>()

    /**
     * @param keyframe 输出帧是否关键帧
     * @param headroom 本端上行是否有余量；为 false 时不提码，进行中的 boost 立即回落。
     * @return 模式切换动作；多数调用返回 null。
     */
    fun onFrame(nowMs: Long, bytes: Int, keyframe: Boolean, headroom: Boolean = true): Action? {
        // Empty frames, and frames while disabled with no boost to restore, are recorded in
        // neither history.
        if (!enabled && !boosting || bytes <= 0) return null
        // 饥饿关键帧：本帧远小于近期关键帧的中位数（不含本帧）。
        var starved = false
        if (keyframe) {
            if (keyframes.size >= 2 &&
                capture.starvedKeyPercent > 0) {
                val med = median(keyframes)
                // For example, recent keyframes of 180,000 and 220,000 give a median of 200,000,
                // so at 15 percent any keyframe under 30,000 bytes is starved.
                starved = bytes.toLong() * 100 < med * capture.starvedKeyPercent.toLong()
            }
            keyframes.addLast(bytes)
            while (keyframes.size > KEYFRAME_HISTORY) keyframes.removeFirst()
        } else {
            window.addLast(longArrayOf(nowMs, bytes.toLong()))
            windowBytes += bytes
        }
        // Entries one second old or older are evicted. This also runs on keyframes, so the window
        // keeps ageing while only keyframes arrive.
        while (window.isNotEmpty() && nowMs - window.first()[0] >= WINDOW_MS) {
            windowBytes -= window.removeFirst()[1]
        }

        val until = boostUntilMs
        if (until != null) {
            // 有余量时跑满 burst_boost_ms；到期或失去余量即回基码。
            return if (!headroom || nowMs >= until) {
                boostUntilMs = null
                // 回落后清空窗口，重新累计。
                window.clear(); windowBytes = 0L
                Action.Restore(baseBitrate, if (headroom) "expired" else "uplinkBusy")
            } else null
        }
        // Window bytes are converted to bits and compared against the base in bits per second: a
        // base of 4,000,000 at 125 percent triggers once the window exceeds 625,000 bytes.
        val trigger = windowBytes * 8 * 100 > baseBitrate.toLong() * capture.burstTriggerPercent
        if (trigger || starved) {
            val reason = if (starved) "starvedKeyframe bytes=$bytes"
                         else "burst windowBytes=$windowBytes"
            // 无余量：不提码，按 burst_boost_ms 节流上报。
            if (!headroom) {
                val last = lastSkipMs
                // At most one Skipped is reported per burstBoostMs. Nothing is marked as boosting,
                // so a later frame with headroom can still boost.
                if (last != null && nowMs - last < capture.burstBoostMs) return null
                lastSkipMs = nowMs
                return Action.Skipped("$reason uplinkBusy")
            }
            boostUntilMs = nowMs + capture.burstBoostMs
            return Action.Boost(boostBitrate, requestKeyframe = starved, reason = reason)
        }
        return null
    }

    companion object {
        const val KEYFRAME_HISTORY = 4
        const val WINDOW_MS = 1000L

        fun median(values: Collection<Int>): Long {
            val s = values.sorted(); val m = s.size / 2
            // An even count averages the two middle values with integer division, so 100 and 201
            // give 150.
            return if (s.size % 2 == 1) s[m].toLong() else (s[m - 1] + s[m].toLong()) / 2
        }
    }
}
