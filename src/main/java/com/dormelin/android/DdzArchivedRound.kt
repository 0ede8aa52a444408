/*
 * Immutable record of a round's id, status and details, all required strings.
 */
package com.dormelin.android

data class DdzArchivedRound(
    val roundId: String,
    val status: String,
    val details: String
)
