/*
 * Defines two fixed color palettes and exposes one of them through flat constants, plus a helper
 * that replaces a color's alpha channel. Views read the constants, so which palette they get
 * depends only on current.
 */
package com.dormelin.android

object Theme {
    /**
     * Arguments are positional, so each one's place must match the Palette constructor's parameter
     * order.
     */
    val DL = Palette(
        0xFF0B0907.toInt(),
        0xFF14110E.toInt(),
        0xFF1C1814.toInt(),
        0xFFC9A472.toInt(),
        0xFFF2D89F.toInt(),
        0xFF8B7355.toInt(),
        0xFFF0EBE1.toInt(),
        alpha(0xFFC9A472.toInt(), 0.26),
        0xFF1AB86B.toInt(),
        0xFFF29E1C.toInt(),
        0xFFD94747.toInt(),
        0xFFFFC233.toInt(),
        0xFFA99D8D.toInt(),
        alpha(0xFFFFFFFF.toInt(), 0.07),
        0xFFFFFFFF.toInt(),
        0xFFA99D8D.toInt(),
        0xFFC9A472.toInt(),
        0xFFC9A472.toInt(),
        0xFFC9A472.toInt(),
        0xFFC9A472.toInt(),
        0xFF8B7355.toInt(),
        0xFFC9A472.toInt()
    )
    val SL = Palette(
        0xFF09172F.toInt(),
        0xFF10213F.toInt(),
        0xFF182E52.toInt(),
        0xFF3265F5.toInt(),
        0xFF3265F5.toInt(),
        0xFF2B58E2.toInt(),
        0xFFF6FAFF.toInt(),
        0xFF304665.toInt(),
        0xFF45D69A.toInt(),
        0xFFFFC56B.toInt(),
        0xFFFF7B8A.toInt(),
        0xFFFFC56B.toInt(),
        0xFFB9C9E2.toInt(),
        0xFF10213F.toInt(),
        0xFFF6FAFF.toInt(),
        0xFF8FA3C2.toInt(),
        0xFF7FA2FF.toInt(),
        0xFF5BD8F6.toInt(),
        0xFF5BD8F6.toInt(),
        0xFF2550C9.toInt(),
        0xFF2B58E2.toInt(),
        0xFF24467F.toInt()
    )

    /**
     * Each shortcut below copies its value from current once, when Theme is first initialized.
     */
    val current: Palette = SL

    val BG = current.bg
    val CARD = current.card
    val FELT = current.felt
    val ACCENT = current.accent
    val GOLD_LIGHT = current.goldLight
    val GOLD_DARK = current.goldDark
    val TEXT = current.text
    val BORDER = current.border
    val OK = current.ok
    val BUSY = current.busy
    val BAD = current.bad
    val AMBER = current.amber
    val DIM = current.dim
    val WHITE_07 = current.white07
    val TEXT_PRIMARY = current.textPrimary
    val TEXT_TERTIARY = current.textTertiary
    val LINK = current.link
    val HIGHLIGHT = current.highlight
    val SELECTED = current.selected

    /**
     * Keeps the RGB bits and swaps in an alpha of value times 255, truncated and clamped to
     * 0..255; for example alpha(0xFFC9A472, 0.26) gives 66, hence 0x42C9A472.
     */
    fun alpha(color: Int, value: Double): Int = (color and 0x00FFFFFF) or ((value * 255).toInt().coerceIn(0, 255) shl 24)
}
