/*
 * Holds one observation's texts together with its recording and frame pts.
 */
package com.dormelin.android

data class DdzObservation(
    val id: String,
    val texts: Map<String, String>,
    val recordingId: String,
    val ptsMs: Long,
)
