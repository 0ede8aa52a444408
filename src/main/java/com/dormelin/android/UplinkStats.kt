/*
 * Immutable snapshot of uplink counters; every field defaults to zero except rttMs, which is
 * nullable and defaults to null.
 */
package com.dormelin.android

data class UplinkStats(val sent: Long = 0, val dropped: Long = 0, val bytes: Long = 0,
                       val rttMs: Long? = null, val reconnects: Int = 0, val framesIn: Long = 0,
                       val droppedBudget: Long = 0, val droppedWaitKey: Long = 0,
                       val droppedDelay: Long = 0, val keyframes: Long = 0,
                       val queueBytes: Long = 0)
