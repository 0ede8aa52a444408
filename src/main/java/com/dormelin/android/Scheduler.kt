package com.dormelin.android

/** Clock and executor abstraction. */
interface Scheduler {
    fun later(delayMs: Long, action: () -> Unit)
    fun nowMs(): Long
    fun post(action: () -> Unit)
}
