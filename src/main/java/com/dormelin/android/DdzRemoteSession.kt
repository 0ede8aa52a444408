/*
 * Pairs a DdzResumePoint with its title string.
 */
package com.dormelin.android

data class DdzRemoteSession(
    val point: DdzResumePoint,
    val title: String
)
