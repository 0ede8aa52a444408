/*
 * Renders the main screen headlessly: print walks the view tree depth first, and then the root is
 * measured, laid out and drawn into a bitmap that is saved as PNG.
 */
package com.dormelin.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here: opens MainActivity, prints the texts on the
 * screen and saves a screenshot to target/main-activity.png. Run by the README's start command,
 * not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        println("==== MainActivity ====")
        print(root, 0)
        // Measuring and laying out at exactly the bitmap's size makes the drawing fill the whole
        // 1080 by 2400 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2400)
        val bitmap = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist, or opening the stream throws.
        File("target/main-activity.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("==== screenshot: target/main-activity.png ====")
    }

    private fun print(view: View, depth: Int) {
        // A view that is not visible hides its whole subtree from the listing.
        if (view.visibility != View.VISIBLE) return
        // Empty text falls back to the hint in brackets; views without text print nothing but
        // still list their children.
        val shown = if (view is TextView) view.text.ifEmpty { view.hint?.let { "[$it]" } ?: "" } else ""
        if (shown.isNotEmpty()) println("  ".repeat(depth) + shown + if (!view.isEnabled) "  (disabled)" else "")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), depth + 1) }
    }
}
