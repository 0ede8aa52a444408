/*
 * Holds one window's frame count, latency percentiles in milliseconds and skipped frames.
 */
package com.dormelin.android

data class RelaySummary(
    val frames: Int,
    val p50Ms: Double,
    val p95Ms: Double,
    val maxMs: Double,
    val skipped: Long,
)
