/*
 * Pairs a platform key, matched against open-key sets, with its display title.
 */
package com.dormelin.android

data class GamePlatform(val key: String, val title: String)
