/*
 * Pairs a text with a Double score; equality comes from data class.
 */
package com.dormelin.android

data class DdzCandidate(val text: String, val score: Double)
