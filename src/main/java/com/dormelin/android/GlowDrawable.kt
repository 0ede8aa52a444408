/*
 * Paints a solid base colour, then a radial gradient from glow to base centred on the top edge and
 * flattened into an ellipse whose width scales with the bounds and whose height comes from a ratio
 * or a fixed pixel value.
 */
package com.dormelin.android

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable

class GlowDrawable(
    private val base: Int, private val glow: Int,
    private val widthRatio: Float, private val heightRatio: Float,
    private val heightPx: Float, private val stop: Float
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun draw(canvas: Canvas) {
        val b = bounds
        canvas.drawColor(base)
        val width = b.width() * widthRatio
        // A positive heightRatio wins; otherwise heightPx is used, e.g. bounds 1000x600,
        // widthRatio 0.8, heightRatio 0, heightPx 200 give width 800, height 200, so the scale
        // below is 0.25.
        val height = if (heightRatio > 0f) b.height() * heightRatio else heightPx
        if (width <= 0f || height <= 0f) return
        // Colour runs from glow to base over the first stop fraction of the radius, and CLAMP
        // keeps base beyond it.
        paint.shader = RadialGradient(0f, 0f, width, intArrayOf(glow, base), floatArrayOf(0f, stop), Shader.TileMode.CLAMP)
        // Radial glow centred on the top edge, squashed vertically to the requested height.
        canvas.save(); canvas.translate(b.exactCenterX(), b.top.toFloat()); canvas.scale(1f, height / width); canvas.drawCircle(0f, 0f, width, paint); canvas.restore()
    }
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.OPAQUE
}
