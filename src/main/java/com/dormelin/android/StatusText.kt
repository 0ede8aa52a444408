/*
 * Holds a status message, its tone and an optional icon.
 */
package com.dormelin.android

data class StatusText(val text: String, val tone: Tone, val icon: Int? = null)
