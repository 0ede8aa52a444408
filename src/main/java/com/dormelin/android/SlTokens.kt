/*
 * Holds opaque ARGB color constants; toInt turns each fully opaque Long literal into a signed Int.
 */
package com.dormelin.android

/**
 * Shared ARGB color tokens.
 */
object SlTokens {
    const val INK = 0xFF0B1830.toInt()
    const val CARD_FACE = 0xFFF6FAFF.toInt()
    const val INK_RED = 0xFFC8283E.toInt()
    const val GLOW_LOGIN = 0xFF17336B.toInt()
    const val GLOW_PAGE = 0xFF142C5C.toInt()
    const val CARD_GLOW_START = 0xFF183A7A.toInt()
}
