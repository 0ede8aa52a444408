/*
 * Custom view that draws a compact HUD card for the current HUDFrame: a small ellipsized status
 * title above a rounded panel holding the main advice line. Setting frame rebuilds the
 * accessibility description and invalidates, so onDraw picks up the new values. onDraw colours
 * hearts and diamonds via coloredSuits, then fittedLayout shrinks the font until the text fits the
 * panel in at most two lines. The companion supplies the height a parent should allocate.
 */
package com.dormelin.android

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View

internal class DdzAdviceView(
    context: Context,
) : View(context) {
    var frame: HUDFrame = HUDFrame()
        set(value) {
            field = value
            // Blank fields are dropped, so a frame with only mainLine and mode reads
            // "mainLine，mode" with no empty segments.
            contentDescription = listOf(
                value.mainLine,
                value.detail,
                value.hand,
                value.board,
                value.mode,
            )
                .filter { it.isNotBlank() }
                .joinToString("，")
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
    }
    private val mainPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Only the "advice" state gets the light panel and gold title; every other state draws the
        // dark monitoring look.
        val active = frame.state == "advice"
        val radius = density * 6f
        // Gives one sp in pixels, so text sizes follow the user's font scale while spacing uses
        // density.
        val scale = sp(resources, 1f)
        val padding = density * 4f
        val streamWidth = (width - padding * 2).coerceAtLeast(1f)
        titlePaint.textSize = scale * 9f
        titlePaint.color = if (active) Color.rgb(255, 226, 94) else Color.rgb(195, 218, 207)
        // ascent() is negative, so subtracting it places the top of the title text 3dp below the
        // view's top.
        val titleBaseline = density * 3f - titlePaint.ascent()
        val title = listOf(
            if (active) "AI 建议" else "云端监测",
            frame.mode,
            "点按操作",
        )
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        canvas.drawText(
            TextUtils.ellipsize(
                title,
                titlePaint,
                streamWidth,
                TextUtils.TruncateAt.END,
            ).toString(),
            padding,
            titleBaseline,
            titlePaint,
        )
        // The panel starts 2dp under the title's descent and ends 3dp above the view's bottom.
        val mainTop = titleBaseline + titlePaint.descent() + density * 2f
        val mainBottom = height - density * 3f
        shapePaint.color = if (active) Color.rgb(255, 253, 245) else Color.rgb(34, 51, 44)
        canvas.drawRoundRect(0f, mainTop, width.toFloat(), mainBottom, radius, radius, shapePaint)
        mainPaint.color = if (active) Color.rgb(22, 30, 26) else Color.WHITE
        val main = frame.mainLine.ifEmpty { "等待云端更新" }
        val text = coloredSuits(main, active)
        // The text area is 3dp narrower on each side, matching the 3dp translate applied before
        // drawing.
        val mainWidth = (width - density * 6f).toInt().coerceAtLeast(1)
        val mainHeight = (mainBottom - mainTop - density * 2f).coerceAtLeast(1f)
        val layout = fittedLayout(text, mainWidth, mainHeight, scale * 17f)
        // Centres the text vertically. With a 40px panel and a 30px layout, the text starts 5px
        // below mainTop.
        val offset = mainTop + ((mainBottom - mainTop) - layout.height) / 2f
        canvas.save()
        canvas.translate(density * 3f, offset)
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * Gives each heart and diamond its own red span, darker on the light panel and pale on the
     * dark one. Spades, clubs and all other characters keep the paint colour.
     */
    private fun coloredSuits(text: String, lightBackground: Boolean): CharSequence {
        val output = SpannableString(text)
        text.forEachIndexed { index, character ->
            val color = when (character) {
                '♥' -> if (lightBackground) Color.rgb(185, 28, 28) else Color.rgb(255, 151, 151)
                '♦' -> if (lightBackground) Color.rgb(185, 28, 28) else Color.rgb(255, 151, 151)
                else -> null
            }
            if (color != null) {
                output.setSpan(
                    ForegroundColorSpan(color),
                    index,
                    index + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
        return output
    }

    private fun buildLayout(
        text: CharSequence,
        width: Int,
        size: Float,
    ): StaticLayout {
        // This sets the shared mainPaint, so its text size afterwards is whatever size was last
        // built.
        mainPaint.textSize = size
        return StaticLayout.Builder
            .obtain(text, 0, text.length, mainPaint, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            .build()
    }

    private fun fittedLayout(
        text: CharSequence,
        width: Int,
        maximumHeight: Float,
        preferredSize: Float,
    ): StaticLayout {
        val first = buildLayout(text, width, preferredSize)
        // Fast path: when the preferred size already fits within two lines and the height, no
        // search runs.
        if (first.lineCount <= 2 && first.height <= maximumHeight) return first
        var low = 0f
        var high = preferredSize
        // Bisects the size 16 times. low always holds a size that fit, or 0, and high one that did
        // not, so at 17sp the final gap is about 17/65536 of that.
        repeat(16) {
            val middle = (low + high) / 2f
            val layout = buildLayout(text, width, middle)
            if (layout.lineCount <= 2 && layout.height <= maximumHeight) {
                low = middle
            } else {
                high = middle
            }
        }
        // Rebuilds at low, the largest size the search found to fit.
        return buildLayout(text, width, low)
    }

    companion object {
        private fun sp(resources: Resources, value: Float): Float =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                value,
                resources.displayMetrics,
            )

        /**
         * The height is the larger of 46dp and 40sp, rounded up. For example, density 2 with font
         * scale 1.3 gives max(92, 104) = 104px.
         */
        fun preferredHeight(resources: Resources): Int =
            kotlin.math.ceil(kotlin.math.max(resources.displayMetrics.density * 46f, sp(resources, 1f) * 40f))
                .toInt()
    }
}
