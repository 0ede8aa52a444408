/*
 * Holds one page of archived rounds with an integer nextBefore and an error string; every field
 * has a default.
 */
package com.dormelin.android

data class DdzArchivePage(
    val items: List<DdzArchivedRound> = emptyList(),
    val nextBefore: Int = 0,
    val error: String = ""
)
