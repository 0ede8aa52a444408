package com.dormelin.android

/**
 * The app's whole colour palette, grouped by role.
 */
data class Palette(
    // Backgrounds
    val bg: Int, val card: Int, val felt: Int,
    // Accent
    val accent: Int, val goldLight: Int, val goldDark: Int,
    // Text
    val text: Int,
    val border: Int,
    // Status
    val ok: Int, val busy: Int, val bad: Int, val amber: Int,
    // Muted grey
    val dim: Int,
    val white07: Int, val textPrimary: Int, val textTertiary: Int,
    val link: Int, val highlight: Int, val selected: Int,
    val accentPressed: Int, val accentEnd: Int, val busyFill: Int,
)
