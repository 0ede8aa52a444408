/*
 * Holds a session id with its generation number, the unit of persisted sessions.
 */
package com.dormelin.android

data class DdzResumePoint(val sessionId: String, val generation: Long)
