/*
 * A ViewGroup that places visible children left to right and wraps to a new row when the next
 * child would exceed the content width. Rows are separated vertically by gap, and children within
 * a row horizontally by gap. onMeasure and onLayout use the same wrap rule so that positions match
 * the measured size.
 */
package com.dormelin.android

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

// 自适应宽度：按内容分行，宽度不够就换行，装得下就同行。
class FlowRow @JvmOverloads constructor(context: Context, private val gap: Int = 0) : ViewGroup(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val contentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var neededWidth = 0
        var neededHeight = 0
        var rowWidth = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // Width is capped at the content width and height is unconstrained, so a tall child is
            // never clipped here.
            child.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
            // Wraps only if the row already holds something, so a child wider than the row still
            // sits alone rather than looping onto empty rows. With width 100 and gap 10, children
            // 40, 40 and 30 wrap before the third: 100 + 30 > 100.
            if (rowWidth > 0 && rowWidth + child.measuredWidth > contentWidth) {
                neededHeight += rowHeight + gap
                rowWidth = 0
                rowHeight = 0
            }
            // rowWidth carries a trailing gap that counts as spacing before the next child, which
            // is why the trailing gap is subtracted for neededWidth.
            rowWidth += child.measuredWidth + gap
            neededWidth = max(neededWidth, rowWidth - gap)
            rowHeight = max(rowHeight, child.measuredHeight)
        }
        // The last row's height is added here because the loop only adds a row's height when it
        // wraps.
        neededHeight += rowHeight
        setMeasuredDimension(
            resolveSize(neededWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(neededHeight + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val contentWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // Same test as in onMeasure. Changing one without the other makes the layout disagree
            // with the measured height.
            if (x > 0 && x + child.measuredWidth > contentWidth) {
                y += rowHeight + gap
                x = 0
                rowHeight = 0
            }
            child.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
            x += child.measuredWidth + gap
            rowHeight = max(rowHeight, child.measuredHeight)
        }
    }
}
