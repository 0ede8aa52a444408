/*
 * Shows a floating HUD overlay window and keeps its position and size in step with the screen.
 * Construction clears any saved positions and computes an initial layout. show hands the frame and
 * platform to the view, decides whether the pill collapses, recomputes the geometry, then adds the
 * window the first time or updates it only when the geometry changed. hide removes the window, and
 * resize recomputes the geometry and pushes it if the window is attached. The attached flag
 * records whether the view is currently added to the window manager.
 */
package com.dormelin.android

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.WindowManager

class RemoteHUD(private val context: Context, private val adviceOnly: Boolean = true) {
    companion object {
        const val PREFS = "hud_position_v2"
        const val LEGACY_PREFS = "hud_position"
    }

    private val manager = context.getSystemService(WindowManager::class.java)
    private val view = HUDView(context).apply { pillOnly = adviceOnly }
    private var attached = false
    /**
     * Starts as 1×1 at the top-left; layout() overwrites x, y, width and height before the window
     * is ever added.
     */
    internal val params = WindowManager.LayoutParams(
        1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.START; title = "${BuildConfig.APP_NAME} HUD" }

    init {
        // Stored HUD positions are not used; clear both the legacy and the current store.
        runCatching { context.deleteSharedPreferences(LEGACY_PREFS) }
        runCatching { context.deleteSharedPreferences(PREFS) }
        layout()
    }

    fun show(frame: HUDFrame, platform: String) {
        view.platform = platform
        view.frame = frame
        // The permission is checked before any window-manager call, so a missing overlay
        // permission surfaces as this exception.
        if (!Settings.canDrawOverlays(context)) throw IllegalStateException("请允许悬浮窗权限")
        // In pill mode the window collapses unless the frame's state is meant to be visible.
        view.collapsed = adviceOnly && !HudLayout.windowVisible(frame.state)
        // Collapsed must be set before layout(), because layout() shrinks a collapsed pill to 1×1.
        val changed = layout()
        // updateViewLayout runs only when the geometry actually moved, which avoids needless
        // relayouts on repeated show calls.
        if (!attached) { manager.addView(view, params); attached = true }
        else if (changed) manager.updateViewLayout(view, params)
    }

    fun hide() { if (attached) { runCatching { manager.removeView(view) }; attached = false } }

    fun resize() {
        layout()
        if (attached) manager.updateViewLayout(view, params)
    }

    private fun layout(): Boolean {
        // API 30 and later reads the maximum window bounds; older versions build an origin-based
        // Rect from the real display size, system bars included.
        val current = if (Build.VERSION.SDK_INT >= 30) manager.maximumWindowMetrics.bounds
        else DisplayMetrics().also { manager.defaultDisplay.getRealMetrics(it) }.let { Rect(0, 0, it.widthPixels, it.heightPixels) }
        val metrics = context.resources.displayMetrics
        val height = HUDView.preferredHeight(context.resources)
        // Pill mode anchors to the platform-specific position; otherwise the default panel rect is used.
        var rect = if (adviceOnly) HudLayout.pillAnchor(view.platform, current.width(), current.height(), height)
        else HudLayout.defaultRect(current.width(), current.height(), height)
        // A collapsed pill keeps its anchor point but becomes a 1×1 window, while an expanded one
        // is sized from its text width, density and text scale.
        if (adviceOnly) rect = if (view.collapsed) HudRect(rect.x, rect.y, 1, 1)
        else HudLayout.pillRect(rect, view.pillTextWidth(), metrics.density, HUDView.textScale(context.resources))
        // This is compared before the fields are overwritten, so it reports whether any of the
        // four values differ from the previous layout.
        val changed = params.x != rect.x || params.y != rect.y || params.width != rect.width || params.height != rect.height
        params.x = rect.x; params.y = rect.y; params.width = rect.width; params.height = rect.height
        return changed
    }
}
