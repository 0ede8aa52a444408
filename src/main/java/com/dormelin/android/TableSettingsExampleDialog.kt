/*
 * Shows a full-screen, two-part guide: a fixed header with a title and a close label that
 * dismisses the dialog, and a scrolling body with two image columns, a failing default setup and
 * the correct one, followed by setup instructions. The aa flag picks which images, captions and
 * instructions appear, while ui.sl switches the close color, image border, tap target and
 * navigation bar styling. All views are built in code in onCreate, so none of them exist before
 * the dialog is created.
 */
package com.dormelin.android

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

/** Full-screen dialog showing the default and the recommended table settings side by side. */
class TableSettingsExampleDialog(
    context: Context,
    private val ui: Ui,
    private val aa: Boolean
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ui.vertical().apply { setBackgroundColor(Theme.BG) }
        root.addView(ui.row().apply {
            setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(12))
            addView(ui.fill(ui.text(if (aa) "AaPoker 牌桌设置示例" else "WePoker 牌桌设置示例", 17f, Theme.TEXT_PRIMARY, true)))
            addView(ui.text("关闭", 16f, if (ui.sl) Theme.LINK else Theme.OK, true).apply {
                setPadding(ui.dp(8), ui.dp(8), 0, ui.dp(8)); setOnClickListener { dismiss() }
                // Raises the close label to a 48dp minimum height with its text centered
                // vertically, so the tap area grows without shifting the text.
                if (ui.sl) { minHeight = ui.dp(48); gravity = Gravity.CENTER_VERTICAL }
            })
        })
        val body = ui.vertical(12).apply { setPadding(ui.dp(18), 0, ui.dp(18), ui.dp(24)) }
        body.addView(ui.row(12).apply {
            gravity = Gravity.TOP
            if (aa) {
                addView(ui.fill(column("⚠ 默认（识别失败）", Theme.AMBER, R.drawable.aa_table_settings_default, "AaPoker 默认牌桌设置：经典桌布——需要改成浅绿")))
                addView(ui.fill(column("✔ 正确设置", Theme.OK, R.drawable.aa_table_settings_example, "AaPoker 牌桌设置示例：长尺寸带人物图案的牌面、W 风格浅绿桌布")))
            } else {
                addView(ui.fill(column("⚠ 默认（识别失败）", Theme.AMBER, R.drawable.table_settings_default, "WePoker 默认牌桌设置：经典绿桌面、双色牌面——两处都需要修改")))
                addView(ui.fill(column("✔ 正确设置", Theme.OK, R.drawable.table_settings_example, "WePoker 牌桌设置示例：常规数字、简洁四色牌面、典雅黑桌面")))
            }
        })
        body.addView(ui.text(if (aa) "入口：牌局内菜单 → 个性设置 → 房间设置。改一处：桌布设置选「W 风格」里的「浅绿」（默认是「经典」）。牌面保持默认的「长尺寸」左侧。桌布风格切换在下一手生效。" else "入口：牌局界面左上角菜单 → 桌面设置。改两处：牌面设置选右侧四色牌面，桌面风格选「典雅黑」。", 12f))
        // Height 0 with weight 1 gives the scroll view all the height left under the header, so
        // the header stays put while only the body scrolls.
        root.addView(ScrollView(context).apply { addView(body) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Without the system-bar flag the window would not draw the navigation bar color that is
        // set next.
        if (ui.sl) window?.apply { addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); navigationBarColor = Theme.BG }
    }

    private fun column(title: String, color: Int, image: Int, label: String) = ui.vertical(6).apply {
        addView(ui.text(title, 12f, color, true).apply { maxLines = 1 })
        addView(ImageView(context).apply {
            setImageResource(image); adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = label
            // clipToOutline trims the image to the outline of its background, so the image corners
            // follow the rounded background.
            background = ui.bg(Color.TRANSPARENT, 18f, if (ui.sl) Theme.BORDER else Theme.alpha(Color.WHITE, 0.12)); clipToOutline = true
        })
    }
}
