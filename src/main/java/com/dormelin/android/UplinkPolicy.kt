/*
 * Holds uplink queue limits and timing intervals, each with a default, and builds them from JSON,
 * falling back to the default for an absent key and clamping each value into a fixed range.
 */
package com.dormelin.android

import org.json.JSONObject

data class UplinkPolicy(
    val queueBudgetBytes: Int = 2 * 1024 * 1024,
    val maxQueueDelayMs: Long = 1_500L,
    val keyframeRequestMinMs: Long = 250L,
    val pingIntervalMs: Long = 2_000L,
    val statsIntervalMs: Long = 5_000L
) {
    companion object {
        /**
         * Null input yields null, not defaults; a queue_budget_bytes of 1000 becomes 65536, while
         * an absent key keeps the 2 MiB default.
         */
        fun parse(json: JSONObject?): UplinkPolicy? {
            if (json == null) return null
            val d = UplinkPolicy()
            return UplinkPolicy(
                queueBudgetBytes = json.optInt("queue_budget_bytes", d.queueBudgetBytes).coerceIn(65_536, 67_108_864),
                maxQueueDelayMs = json.optLong("max_queue_delay_ms", d.maxQueueDelayMs).coerceIn(100, 30_000),
                keyframeRequestMinMs = json.optLong("keyframe_request_min_ms", d.keyframeRequestMinMs).coerceIn(0, 10_000),
                pingIntervalMs = json.optLong("ping_interval_ms", d.pingIntervalMs).coerceIn(250, 60_000),
                statsIntervalMs = json.optLong("stats_interval_ms", d.statsIntervalMs).coerceIn(1_000, 600_000)
            )
        }
    }
}
