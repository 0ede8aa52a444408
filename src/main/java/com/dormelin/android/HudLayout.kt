package com.dormelin.android

import kotlin.math.min
import kotlin.math.roundToInt

// Pure geometry/formatting for the HUD (no Android types).
object HudLayout {
    const val LINES = 3
    const val TEXT_SP = 11f
    const val LINE_FACTOR = 1.15f
    const val PAD_V_DP = 4f
    const val PAD_H_DP = 8f
    const val CORNER_DP = 8f

    const val KEEPALIVE_PX = 1

    const val WIDTH_FRACTION = 0.44f
    const val TOP_FRACTION = 0.592f
    const val TOP_LIMIT_FRACTION = 0.535f
    const val BOTTOM_LIMIT_FRACTION = 0.655f

    // AA window: a horizontal strip given as fractions of the screen height.
    const val AA_TOP_FRACTION = 0.512f
    const val AA_BOTTOM_FRACTION = 0.546f

    // Advice action pill drawn inside the 3-line panel.
    const val PILL_HEIGHT_FACTOR = 0.92f
    const val PILL_PAD_DP = 7f

    // Overlay pill mode: colored pill alone in a small window centered on the
    // platform's anchor rect.
    const val OVERLAY_PILL_HEIGHT_FACTOR = 1.8f
    const val OVERLAY_PILL_TEXT_SP = 14f
    const val OVERLAY_PILL_PAD_DP = 12f

    // The first line shows the detail text in adjustSettings or when no cards are known.
    fun firstLineIsDetail(frame: HUDFrame): Boolean =
        frame.state == "adjustSettings" || (frame.hand.isEmpty() && frame.board.isEmpty())

    // First-line text: the detail, or the non-empty hand and board joined.
    fun cardsLine(frame: HUDFrame): String = if (firstLineIsDetail(frame)) frame.detail
        else listOf(frame.hand, frame.board).filter { it.isNotEmpty() }.joinToString("  ")

    // Localizes the leading action word and keeps any size suffix:
    // Fold→弃牌, Check→让牌, Call→跟注, Raise→加注, Bet→下注 (加注 on AA), All-in→All in.
    fun adviceText(main: String, platform: String): String {
        val labels = mapOf(
            "Fold" to "弃牌", "Check" to "让牌", "Call" to "跟注",
            "Raise" to "加注", "Bet" to (if (platform == "aa") "加注" else "下注"),
            "All-in" to "All in",
        )
        val space = main.indexOf(' ')
        if (space < 0) return labels[main] ?: main
        val verb = main.substring(0, space)
        val label = labels[verb] ?: return main
        return label + main.substring(space)
    }

    // Pill color by leading action word in each platform's palette; null for
    // anything that is not an action.
    fun adviceButtonColor(main: String, platform: String = "wpk"): Int? = if (platform == "aa") when (main.substringBefore(' ')) {
        "Bet", "Raise" -> 0xFF1C9CE5.toInt()
        "Call", "Check", "All-in" -> 0xFF3ABE5F.toInt()
        "Fold" -> 0xFFE64054.toInt()
        else -> null
    } else when (main.substringBefore(' ')) {
        "Bet", "Call", "Raise" -> 0xFF26A6E2.toInt() // #26A6E2
        "Fold" -> 0xFFD82E55.toInt() // #D82E55
        "Check" -> 0xFF22B640.toInt() // #22B640
        "All-in" -> 0xFF2BDD51.toInt() // #2BDD51
        else -> null // stale/detail states keep generic styling
    }

    // Overlay pill window: height from the pill text size, width from the text
    // plus padding, both clamped to the anchor and centered in it.
    fun pillRect(anchor: HudRect, textWidthPx: Float, density: Float, scaledDensity: Float): HudRect {
        val pillHeight = kotlin.math.ceil(OVERLAY_PILL_TEXT_SP * scaledDensity * OVERLAY_PILL_HEIGHT_FACTOR)
            .toInt().coerceAtMost(anchor.height)
        val pillWidth = kotlin.math.ceil(textWidthPx + OVERLAY_PILL_PAD_DP * 2 * density).toInt()
            .coerceAtLeast(pillHeight).coerceAtMost(anchor.width)
        return HudRect(
            anchor.x + (anchor.width - pillWidth) / 2,
            anchor.y + (anchor.height - pillHeight) / 2,
            pillWidth, pillHeight,
        )
    }

    fun aaRect(screenWidth: Int, screenHeight: Int): HudRect {
        val hudWidth = widthPx(screenWidth)
        val top = kotlin.math.ceil(screenHeight * AA_TOP_FRACTION).toInt()
        val left = (screenWidth - hudWidth) / 2
        val bottom = (screenHeight * AA_BOTTOM_FRACTION).toInt()
        return HudRect(left, top, hudWidth, (bottom - top).coerceAtLeast(1))
    }

    // Per-platform anchor rect: AA uses its fixed strip, other platforms the default rect.
    fun pillAnchor(platform: String, screenWidth: Int, screenHeight: Int, windowHeight: Int): HudRect =
        if (platform == "aa") aaRect(screenWidth, screenHeight) else defaultRect(screenWidth, screenHeight, windowHeight)

    // Advice and adjustSettings lines are drawn as primary (white); other status lines gray.
    fun mainIsPrimary(state: String): Boolean = state == "advice" || state == "adjustSettings"

    // The live HUD window is visible only for an advice frame.
    fun windowVisible(state: String): Boolean = state == "advice"

    fun lineStepPx(scaledDensity: Float): Float = scaledDensity * TEXT_SP * LINE_FACTOR

    fun heightPx(density: Float, scaledDensity: Float): Int =
        kotlin.math.ceil(LINES * lineStepPx(scaledDensity) + PAD_V_DP * 2 * density).toInt()

    fun widthPx(screenWidth: Int): Int =
        (screenWidth * WIDTH_FRACTION).roundToInt().coerceIn(1, screenWidth.coerceAtLeast(1))

    fun defaultRect(screenWidth: Int, screenHeight: Int, windowHeight: Int): HudRect {
        val width = widthPx(screenWidth)
        val left = (screenWidth - width) / 2
        val idealTop = kotlin.math.ceil(screenHeight * TOP_LIMIT_FRACTION).toInt()
        val maxBottom = (screenHeight * BOTTOM_LIMIT_FRACTION).toInt() - windowHeight
        val top = min((screenHeight * TOP_FRACTION).roundToInt(), maxBottom).coerceAtLeast(idealTop)
        return HudRect(left, top, width, windowHeight)
    }
}
