package com.dormelin.android

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.View

// Draws the HUD: normal = dark rounded panel with 3 lines; pillOnly = a colored
// action pill showing just the advice text. Pill colors come from HudLayout.
// Text sizes track the accessibility "Font size" setting.
class HUDView(context: Context) : View(context) {

    var collapsed = false
        set(value) { if (field != value) { field = value; invalidate() } }

    var pillOnly = false
        set(value) { if (field != value) { field = value; invalidate() } }

    var frame = HUDFrame()
        set(value) {
            field = value
            val parts = listOf(HudLayout.cardsLine(value), mainText(value), value.mode)
                .filter { it.isNotEmpty() }
            contentDescription = parts.joinToString("，")
            invalidate()
        }

    // Which platform's pill palette and labels to use ("aa", otherwise WPK).
    var platform = "wpk"
        set(value) { if (field != value) { field = value; frame = frame } }

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (collapsed) return
        if (pillOnly) { drawPill(canvas); return }
        val d = density
        paint.color = Color.argb(0xE6, 0x0F, 0x17, 0x14)
        canvas.drawRoundRect(
            0f, 0f, width.toFloat(), height.toFloat(),
            HudLayout.CORNER_DP * d, HudLayout.CORNER_DP * d, paint
        )

        val scale = textScale(resources)
        val step = HudLayout.lineStepPx(scale)
        val top = (height - step * HudLayout.LINES) / 2f
        val left = HudLayout.CORNER_DP * d
        val right = width - HudLayout.CORNER_DP * d
        val textRightLimit = (right - left).coerceAtLeast(1f)
        textPaint.textSize = HudLayout.TEXT_SP * scale

        // First line: the detail text, or the hand followed by the board.
        if (HudLayout.firstLineIsDetail(frame)) {
            textPaint.color = Color.rgb(184, 184, 184)
            textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            canvas.drawText(fit(frame.detail, textRightLimit), left, baseline(top, step, 0), textPaint)
        } else {
            var x = left
            if (frame.hand.isNotEmpty()) {
                textPaint.color = Color.WHITE
                textPaint.typeface = Typeface.DEFAULT_BOLD
                val hand = fit(frame.hand, textRightLimit)
                canvas.drawText(hand, x, baseline(top, step, 0), textPaint)
                x += textPaint.measureText(hand) + 10 * d
            }
            if (frame.board.isNotEmpty() && right - x > 0) {
                textPaint.color = Color.rgb(199, 199, 199)
                textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                canvas.drawText(fit(frame.board, right - x), x, baseline(top, step, 0), textPaint)
            }
        }

        // Second line: the localized action for advice frames, otherwise the status line.
        textPaint.color = if (HudLayout.mainIsPrimary(frame.state)) Color.WHITE else Color.rgb(199, 199, 199)
        textPaint.typeface = Typeface.DEFAULT_BOLD
        // Advice frames get a colored capsule behind the action text.
        val pillColor = if (frame.state == "advice") HudLayout.adviceButtonColor(frame.mainLine, platform) else null
        val pillPad = if (pillColor != null) HudLayout.PILL_PAD_DP * d else 0f
        val mainMaxWidth = (textRightLimit - 2 * pillPad).coerceAtLeast(1f)
        // Shrink only this line's font (down to 55%) so it fits; fit() still
        // ellipsizes anything that overflows even at the floor.
        val mainShown = mainText(frame).ifEmpty { "…" }
        val wantWidth = textPaint.measureText(mainShown)
        if (wantWidth > mainMaxWidth) {
            textPaint.textSize *= (mainMaxWidth / wantWidth).coerceAtLeast(0.55f)
        }
        val mainDrawn = fit(mainShown, mainMaxWidth)
        if (pillColor != null) {
            val pillCy = top + step * 1 + step / 2f
            val pillH = step * HudLayout.PILL_HEIGHT_FACTOR
            paint.color = pillColor
            val pillW = textPaint.measureText(mainDrawn) + 2 * pillPad
            canvas.drawRoundRect(left, pillCy - pillH / 2f, left + pillW, pillCy + pillH / 2f, pillH / 2f, pillH / 2f, paint)
        }
        canvas.drawText(mainDrawn, left + pillPad, baseline(top, step, 1), textPaint)
        if (frame.mode.isNotEmpty()) {
            textPaint.textSize = HudLayout.TEXT_SP * scale
            textPaint.color = Color.WHITE
            textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            canvas.drawText(fit(frame.mode, textRightLimit), left, baseline(top, step, 2), textPaint)
        }
    }

    private fun baseline(top: Float, step: Float, line: Int): Float {
        val center = top + step * line + step / 2f
        return center - (textPaint.ascent() + textPaint.descent()) / 2f
    }

    private fun fit(text: String, maxWidth: Float): String = TextUtils.ellipsize(
        text, textPaint, maxWidth.coerceAtLeast(1f), TextUtils.TruncateAt.END
    ).toString()

    // Overlay pill: a colored capsule filling the view with the action text centered.
    private fun drawPill(canvas: Canvas) {
        val bgColor = HudLayout.adviceButtonColor(frame.mainLine, platform)
        val radius = height / 2f
        paint.color = bgColor ?: Color.argb(0xE6, 0x0F, 0x17, 0x14)
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
        preparePillText(bgColor)
        // Shrink the font so the text stays inside the pill padding.
        val maxTextWidth = (width - HudLayout.OVERLAY_PILL_PAD_DP * 2 * density).coerceAtLeast(1f)
        val mainShown = mainText(frame).ifEmpty { "…" }
        val wantWidth = textPaint.measureText(mainShown)
        if (wantWidth > maxTextWidth) {
            textPaint.textSize *= (maxTextWidth / wantWidth).coerceAtLeast(0.55f)
        }
        val mainDrawn = TextUtils.ellipsize(mainShown, textPaint, maxTextWidth, TextUtils.TruncateAt.END).toString()
        val textY = height / 2f - (textPaint.ascent() + textPaint.descent()) / 2f
        canvas.drawText(mainDrawn, (width - textPaint.measureText(mainDrawn)) / 2f, textY, textPaint)
    }

    private fun preparePillText(bgColor: Int?) {
        textPaint.textSize = HudLayout.OVERLAY_PILL_TEXT_SP * textScale(resources)
        textPaint.typeface = Typeface.DEFAULT_BOLD
        // White on a colored pill, yellow on the dark fallback background.
        textPaint.color = if (bgColor != null) Color.WHITE else 0xFFFFD64D.toInt()
    }

    // Unshrunk rendered width of the pill text, used to size the pill window.
    fun pillTextWidth(): Float {
        preparePillText(null)
        return textPaint.measureText(mainText(frame).ifEmpty { "…" })
    }

    // Localized action text for advice frames, otherwise the status line as is.
    private fun mainText(frame: HUDFrame): String =
        if (frame.state == "advice") HudLayout.adviceText(frame.mainLine, platform) else frame.mainLine

    companion object {
        // Accessibility font-size factor relative to the 11sp design size.
        fun textScale(resources: Resources): Float =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, HudLayout.TEXT_SP, resources.displayMetrics
            ) / HudLayout.TEXT_SP

        fun preferredHeight(resources: Resources): Int =
            HudLayout.heightPx(resources.displayMetrics.density, textScale(resources))
    }
}
