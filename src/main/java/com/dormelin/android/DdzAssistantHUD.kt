/*
 * Shows a floating overlay window for a Dou Dizhu advice display, with a header line (title plus a
 * stop button) and a DdzAdviceView showing the current HUDFrame. The two are shown one at a time:
 * expanded shows the header, collapsed shows the advice view. The caller drives it through show,
 * resize and hide, and each sizing pass goes through clamp, which fits the window into a band at
 * the top of the screen. Dragging the title or advice view moves the window and saves its position
 * in shared preferences under a layout version. Failures while toggling or dragging call the stop
 * callback.
 */
package com.dormelin.android

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.math.ceil

class DdzAssistantHUD(
    private val context: Context,
    private val select: (String) -> Unit,
    private val stop: () -> Unit
) {
    private val manager = context.getSystemService(WindowManager::class.java)
    private val prefs = context.getSharedPreferences("ddz_assistant_hud_position", Context.MODE_PRIVATE)
    private val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(6), dp(4), dp(6), dp(4))
        background = GradientDrawable().apply {
            setColor(Color.argb(240, 15, 23, 20))
            cornerRadius = dp(10).toFloat()
        }
    }
    private val cloud = DdzAdviceView(context)
    private val title = TextView(context).apply {
        textSize = 10f
        setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(6), 0, 0, 0)
        maxLines = 1
        ellipsize = android.text.TextUtils.TruncateAt.END
    }
    private val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val stopButton = button("停止") { stop() }
    private val buttons = linkedMapOf<String, Button>()
    private var confirmedGameApp: String? = null
    private var selectedGameApp: String? = null
    private var expanded = true
    private var attached = false
    /**
     * True only when a position was saved under the current LAYOUT_VERSION. Once set, clamp stops
     * resetting the window to its default corner.
     */
    private var userPlaced =
        prefs.getInt("layout_version", 0) == LAYOUT_VERSION &&
            prefs.contains("x") &&
            prefs.contains("y")
    /**
     * The initial 1x1 size is only a placeholder, because clamp sets the real width and height
     * before the view is added.
     */
    private val params = WindowManager.LayoutParams(
        1, 1,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_SECURE,
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.TOP or Gravity.LEFT
        setTitle("斗地主助手")
        layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        if (Build.VERSION.SDK_INT >= 30) setFitInsetsTypes(0)
        // This initializer runs before init, so a position saved under an older layout version is
        // never read, even before init deletes it.
        if (userPlaced) {
            x = prefs.getInt("x", 0)
            y = prefs.getInt("y", 0)
        }
    }

    init {
        if (prefs.getInt("layout_version", 0) != LAYOUT_VERSION) {
            prefs.edit().remove("x").remove("y").putInt("layout_version", LAYOUT_VERSION).apply()
        }
        // Toggling only works once an app is confirmed. If resize throws because the new size does
        // not fit, the whole overlay is stopped.
        val toggle = View.OnClickListener {
            if (confirmedGameApp != null) {
                expanded = !expanded
                updateControls()
                runCatching { resize() }.onFailure { stop() }
            }
        }
        title.setOnClickListener(toggle)
        cloud.setOnClickListener(toggle)
        header.addView(title, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        header.addView(stopButton, LinearLayout.LayoutParams(dp(STOP_WIDTH_DP), MATCH_PARENT))
        root.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, dp(24)))
        root.addView(cloud, LinearLayout.LayoutParams(MATCH_PARENT, DdzAdviceView.preferredHeight(context.resources)))
        installDrag(title)
        installDrag(cloud)
        // Returns false, so this listener only logs touches that no child consumed and never
        // blocks them.
        root.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                android.util.Log.i(
                    "DDZDIAG",
                    "root onTouch DOWN (no child consumed) x=${event.x} y=${event.y} " +
                        "w=${root.width} h=${root.height}"
                )
            }
            false
        }
        updateControls()
    }

    /**
     * Throws IllegalStateException if overlay permission is missing. The game app counts as
     * confirmed only when connected is true. Otherwise the header stays expanded so the user can
     * see the connection state.
     */
    fun show(gameApp: String?, frame: HUDFrame, canSelect: Boolean = true, connected: Boolean = false) {
        check(Settings.canDrawOverlays(context)) { "请允许悬浮窗权限" }
        val previousExpanded = expanded
        val confirmed = gameApp?.takeIf { connected }
        selectedGameApp = gameApp
        // A newly confirmed app starts collapsed on the advice view. Re-showing the same confirmed
        // app keeps whatever state the user chose.
        if (confirmed == null) expanded = true else if (confirmed != confirmedGameApp) expanded = false
        confirmedGameApp = confirmed
        cloud.frame = frame
        buttons.forEach { (app, button) ->
            button.isEnabled = canSelect
            button.isSelected = app == gameApp
            button.setTextColor(if (app == gameApp) Color.rgb(115, 230, 180) else Color.WHITE)
        }
        updateControls()
        // On first attach, clamp sizes and places the window before addView. Later calls relayout
        // only when the expanded state changed, so a plain frame update does not touch the window.
        if (!attached) {
            clamp()
            manager.addView(root, params)
            attached = true
        } else if (expanded != previousExpanded) {
            resize()
        }
    }

    /**
     * Any error from removeView is swallowed, and the HUD is treated as detached either way.
     */
    fun hide() {
        if (attached) {
            runCatching { manager.removeView(root) }
            attached = false
        }
    }

    /**
     * Propagates the error from clamp when the window cannot fit. The toggle and drag handlers
     * catch it and call stop.
     */
    fun resize() {
        clamp()
        if (attached) manager.updateViewLayout(root, params)
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.625, dp(6) is 15.75 + 0.5, which
     * truncates to 16.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    private fun updateControls() {
        header.visibility = if (expanded) View.VISIBLE else View.GONE
        cloud.visibility = if (expanded) View.GONE else View.VISIBLE
        root.setPadding(dp(6), if (expanded) dp(4) else 0, dp(6), if (expanded) dp(4) else 0)
        // The confirmed app takes priority over the merely selected one when building the title
        // text.
        val active = confirmedGameApp ?: selectedGameApp
        val base = active?.let(DdzGameApp::label)
        val label = when {
            confirmedGameApp != null -> "$base · 收起"
            base != null -> "$base 连接中 / 拖动"
            else -> "在 App 选平台 / 拖动"
        }
        // The text is assigned only when it differs, so repeated show calls with the same label
        // leave the TextView alone.
        if (title.text != label) title.text = label
        title.contentDescription = if (confirmedGameApp == null) {
            "请回 App 页面选择游戏平台，拖动可移动悬浮窗"
        } else if (expanded) "收起" else "展开"
        title.isClickable = confirmedGameApp != null
        cloud.isClickable = confirmedGameApp != null
        // The advice view's accessibility text joins the card line, main line and mode of the
        // current frame plus a drag hint. Blank parts are dropped so no empty separators appear.
        cloud.contentDescription = listOf(
            HudLayout.cardsLine(cloud.frame),
            cloud.frame.mainLine,
            cloud.frame.mode,
            "点击展开，拖动可移动"
        ).filter(String::isNotBlank).joinToString("，")
    }

    private fun button(label: String, action: () -> Unit) = Button(context).apply {
        text = label
        textSize = 11f
        isAllCaps = false
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        setPadding(dp(4), 0, dp(4), 0)
        setTextColor(Color.WHITE)
        backgroundTintList = ColorStateList.valueOf(Color.rgb(35, 49, 43))
        setOnClickListener {
            android.util.Log.i("DDZDIAG", "hud button onClick: $label enabled=$isEnabled")
            action()
        }
    }

    /**
     * Computes the screen bounds and the cutout-safe insets, using window metrics on API 30+ and
     * real display metrics with the display cutout below that. It then sizes the window and clamps
     * its position into the allowed band.
     */
    private fun clamp() {
        val safe: Rect
        val bounds: Rect
        if (Build.VERSION.SDK_INT >= 30) {
            val metrics = manager.maximumWindowMetrics
            val cutout = metrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout())
            val statusTop = metrics.windowInsets.getInsets(WindowInsets.Type.statusBars()).top
            // In landscape only the cutout limits the top edge. In portrait the status bar height
            // is also respected.
            val top = if (metrics.bounds.width() > metrics.bounds.height()) cutout.top else maxOf(cutout.top, statusTop)
            bounds = metrics.bounds
            safe = Rect(cutout.left, top, cutout.right, cutout.bottom)
        } else {
            val size = DisplayMetrics().also { manager.defaultDisplay.getRealMetrics(it) }
            val cutout = if (Build.VERSION.SDK_INT >= 29) manager.defaultDisplay.cutout else null
            bounds = Rect(0, 0, size.widthPixels, size.heightPixels)
            safe = Rect(
                cutout?.safeInsetLeft ?: 0,
                cutout?.safeInsetTop ?: 0,
                cutout?.safeInsetRight ?: 0,
                cutout?.safeInsetBottom ?: 0
            )
        }
        // Expanded shows the header line plus padding; collapsed shows the advice view at its preferred height.
        val contentHeight = maxOf(
            dp(24),
            ceil(maxOf(title.paint.fontSpacing, stopButton.paint.fontSpacing)).toInt() + dp(4)
        )
        header.layoutParams = header.layoutParams.also { it.height = contentHeight }
        val cloudHeight = DdzAdviceView.preferredHeight(context.resources)
        cloud.layoutParams = cloud.layoutParams.also { it.height = cloudHeight }
        val preferredHeight = if (expanded) contentHeight + dp(8) else cloudHeight
        val leftMargin = safe.left + dp(8)
        val topMargin = safe.top + dp(2)
        // In landscape the window may only use the left third of the screen width. In portrait it
        // may span the width minus the right inset and 8dp.
        val rightMargin = if (bounds.width() > bounds.height()) {
            (bounds.width() * 0.33f).toInt() - dp(2)
        } else {
            bounds.width() - safe.right - dp(8)
        }
        // The bottom limit is the top 18% of the screen. For example, on a 1080px-high display at
        // density 2, that is 194 − 4 = 190px.
        val bottomMargin = minOf((bounds.height() * 0.18f).toInt() - dp(2), bounds.height() - safe.bottom)
        val preferredWidth = minOf(dp(WIDTH_DP), rightMargin - leftMargin)
        // The header line needs room for the full title text and the stop button.
        val requiredToggleWidth = dp(6) + ceil(title.paint.measureText(title.text.toString())).toInt()
        val requiredCollapsedWidth = requiredToggleWidth + dp(STOP_WIDTH_DP) + dp(12)
        // Failing here shows a toast and throws. Passing guarantees that both coerceIn ranges
        // below are non-empty, because preferredWidth never exceeds rightMargin − leftMargin.
        if (preferredWidth < requiredCollapsedWidth || preferredHeight > bottomMargin - topMargin) {
            Toast.makeText(context, "顶部空间不足，请调小系统字体或显示大小后重新录屏", Toast.LENGTH_LONG).show()
            error("DDZ HUD cannot fit the measured safe band")
        }
        params.width = preferredWidth
        params.height = preferredHeight
        // Without a user placement, the window returns to the top-left corner of the safe area on
        // every clamp.
        if (!userPlaced) {
            params.x = leftMargin
            params.y = safe.top + dp(8)
        }
        // For example, on a 2400x1080 landscape screen at density 2 with no insets, leftMargin is
        // 16 and rightMargin is 792 − 4 = 788. The width is min(352, 772) = 352, so x is kept
        // within 16..436.
        params.x = params.x.coerceIn(leftMargin, rightMargin - params.width)
        params.y = params.y.coerceIn(topMargin, bottomMargin - params.height)
    }

    /**
     * Each view gets its own drag state in these captured locals. Raw screen coordinates are used
     * because the window itself moves under the finger.
     */
    private fun installDrag(view: View) {
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        var dragging = false
        view.setOnTouchListener { v, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                val which = if (v === title) "title" else "cloud"
                android.util.Log.i("DDZDIAG", "installDrag onTouch DOWN on $which")
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    startX = params.x
                    startY = params.y
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Dragging starts only once the finger moves beyond the touch slop. Smaller
                    // movements still end as a tap.
                    if (!dragging && isDrag(dx, dy, slop)) {
                        dragging = true
                        userPlaced = true
                    }
                    if (dragging) {
                        params.x = startX + dx.toInt()
                        params.y = startY + dy.toInt()
                        // The window follows the finger, but clamp pulls params back inside the
                        // band, so the window stops at the edges.
                        runCatching { resize() }.onFailure { stop() }
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Only a completed drag saves the position. A cancelled gesture without a drag
                    // neither saves nor clicks.
                    if (dragging) {
                        prefs.edit().putInt("x", params.x).putInt("y", params.y).apply()
                    } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                        // A tap without drag is forwarded as a click.
                        v.performClick()
                    }
                    dragging = false
                }
                else -> return@setOnTouchListener false
            }
            // Consuming every handled event means the click listener only fires through the
            // performClick call above.
            true
        }
    }

    companion object {
        // Saved positions from another layout version are discarded.
        const val LAYOUT_VERSION = 2
        const val WIDTH_DP = 176
        const val STOP_WIDTH_DP = 44

        /**
         * Compares squared distance to avoid a square root. For example, with slop 16, a move of
         * dx 10 and dy 13 gives 100 + 169 = 269, which is more than 256, so it counts as a drag.
         */
        fun isDrag(dx: Float, dy: Float, slop: Int): Boolean = dx * dx + dy * dy > slop.toFloat() * slop.toFloat()
    }
}
