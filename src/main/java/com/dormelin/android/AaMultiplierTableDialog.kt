/*
 * Shows a full-screen editor for a table of [held count, multiplier] rows and returns the result
 * through onDone: the edited table on Done, or null on Clear. Every stepper, add or delete tap
 * changes the row lists in place and then calls build(), which empties the content and re-creates
 * every view from those lists. Validity is asked of AaSquidSettings.tableValid on each rebuild and
 * gates the Done button. Each row view comes in one of two layouts, chosen by ui.sl.
 */
package com.dormelin.android

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class AaMultiplierTableDialog(
    context: Context,
    private val ui: Ui,
    initial: List<List<Int>>?,
    private val onDone: (List<List<Int>>?) -> Unit,
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    /**
     * Working copy of the table, in which index 0 of each row is the held count and index 1 is the
     * multiplier, so every row needs at least two entries. The copy means edits never touch the
     * caller's lists. A null initial starts from a single row [2, 2].
     */
    private val rows: MutableList<MutableList<Int>> =
        (initial ?: listOf(listOf(2, 2))).map { it.toMutableList() }.toMutableList()

    /**
     * Declared lateinit because build() reads both of these views, so it may run only after
     * onCreate has assigned them.
     */
    private lateinit var done: TextView
    private lateinit var content: LinearLayout

    private fun valid(): Boolean = AaSquidSettings.tableValid(rows)

    private val doneColor: Int = if (ui.sl) Theme.LINK else Theme.OK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = ui.vertical()
        root.setBackgroundColor(Theme.BG)

        done = ui.text("完成", 16f, doneColor, true)
        done.setPadding(ui.dp(8), ui.dp(8), 0, ui.dp(8))
        if (ui.sl) {
            done.minHeight = ui.dp(48)
            done.gravity = Gravity.CENTER_VERTICAL
        }
        // Done delivers only a valid table, as read-only copies, so later edits to rows cannot
        // reach what the caller holds.
        done.setOnClickListener {
            if (valid()) {
                onDone(rows.map { it.toList() })
                dismiss()
            }
        }

        val header = ui.row()
        header.setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(12))
        val cancel = ui.text("取消", 16f, Theme.DIM)
        cancel.setPadding(0, ui.dp(8), ui.dp(8), ui.dp(8))
        cancel.setOnClickListener { dismiss() }
        if (ui.sl) {
            cancel.minHeight = ui.dp(48)
            cancel.gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(cancel)
        header.addView(ui.fill(ui.text("翻倍倍率表", 17f, Theme.TEXT_PRIMARY, true).apply {
            gravity = Gravity.CENTER
        }))
        header.addView(done)
        root.addView(header)

        content = ui.vertical(12)
        content.setPadding(ui.dp(18), 0, ui.dp(18), ui.dp(24))
        val scroll = ScrollView(context)
        scroll.addView(content)
        // A height of 0 with weight 1 makes the scroll area fill whatever space the header leaves.
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
        if (ui.sl) window?.let {
            @Suppress("DEPRECATION")
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            it.navigationBarColor = Theme.BG
        }

        // Runs last, once done and content exist.
        build()
    }

    private fun build() {
        content.removeAllViews()
        val valid = valid()
        // Disabling the view blocks clicks while the table is invalid. The valid() check inside
        // the listener keeps that same rule.
        done.setTextColor(if (valid) doneColor else Theme.DIM)
        done.isEnabled = valid
        content.addView(ui.text(
            "照建房页填写:持有几条鱿鱼时按几倍结算。持有条数 2–15、从小到大;倍率 1–999、不能比上一行小。最多 8 行。",
            12f))

        fun row(index: Int): LinearLayout = if (ui.sl) slRowView(index) else rowView(index)

        for (index in rows.indices) content.addView(row(index))
        // Add-row appears only below the row limit in AaSquidSettings.ROW_COUNT_RANGE.
        if (rows.size < AaSquidSettings.ROW_COUNT_RANGE.last) {
            content.addView(ui.text("加一行", 14f, Theme.TEXT_PRIMARY).apply {
                gravity = Gravity.CENTER
                setPadding(0, ui.dp(11), 0, ui.dp(11))
                if (ui.sl) minHeight = ui.dp(48)
                background = ui.bg(0, 12f, Theme.alpha(Color.WHITE, 0.18))
                setOnClickListener {
                    // A new row copies the last multiplier and takes the next count, clamped to
                    // COUNT_RANGE.last. For example, a last row of [3, 5] gives [4, 5]. Once the
                    // last row is at the maximum count, the new row repeats that count. An empty
                    // table falls back to [1, 1], which gives [2, 1].
                    val last = rows.lastOrNull() ?: listOf(1, 1)
                    rows.add(mutableListOf(
                        (last[0] + 1).coerceAtMost(AaSquidSettings.COUNT_RANGE.last),
                        last[1]))
                    build()
                }
            })
        }
        val status = if (valid)
            "当前设置 ${AaSquidSettings.tableText(rows)}"
        else
            "还不能保存:持有条数要从小到大,倍率不能变小"
        content.addView(ui.text(status, 14f,
            if (valid) Theme.TEXT_PRIMARY else Theme.BAD, true))
        content.addView(ui.text("清除(改回未设置)", 14f, Theme.DIM).apply {
            gravity = Gravity.CENTER
            setPadding(0, ui.dp(11), 0, ui.dp(11))
            if (ui.sl) minHeight = ui.dp(48)
            background = ui.bg(0, 12f, Theme.alpha(Color.WHITE, 0.12))
            // Clearing reports null whether or not the current table is valid.
            setOnClickListener {
                onDone(null)
                dismiss()
            }
        })
        content.addView(ui.text(
            "没设置倍率表时,翻倍鱿鱼手服务器不发建议,悬浮窗会提示设置。", 12f))
    }

    private fun rowView(index: Int): LinearLayout {
        // A button whose step would leave its range is dimmed and gets no listener. Any tap that
        // does apply a step is followed by a full rebuild, so the labels show the new value.
        fun stepButton(label: String, enabled: Boolean, step: () -> Unit): TextView =
            ui.text(label, 18f, if (enabled) Color.WHITE else Theme.alpha(Theme.DIM, 0.5))
                .apply {
                    gravity = Gravity.CENTER
                    minWidth = ui.dp(32)
                    minHeight = ui.dp(32)
                    background = ui.bg(Theme.alpha(Color.WHITE, 0.08), 9f)
                    if (enabled) setOnClickListener { step(); build() }
                }
        val row = ui.row(8)
        row.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
        row.background = ui.bg(Theme.alpha(Color.WHITE, 0.035), 12f, Theme.alpha(Color.WHITE, 0.08))
        // The step lambdas capture this inner list, so they edit rows directly.
        val r = rows[index]
        row.addView(stepButton("−", r[0] > AaSquidSettings.COUNT_RANGE.first) { r[0] -= 1 }
            .apply { contentDescription = "第 ${index + 1} 行 条数减一" })
        row.addView(ui.text("持有 ${r[0]} 条", 14f, Color.WHITE, true))
        row.addView(stepButton("+", r[0] < AaSquidSettings.COUNT_RANGE.last) { r[0] += 1 }
            .apply { contentDescription = "第 ${index + 1} 行 条数加一" })
        row.addView(ui.weight())
        row.addView(stepButton("−", r[1] > AaSquidSettings.MULTIPLIER_RANGE.first) { r[1] -= 1 }
            .apply { contentDescription = "第 ${index + 1} 行 倍率减一" })
        row.addView(ui.text("×${r[1]}", 14f, Color.WHITE, true))
        row.addView(stepButton("+", r[1] < AaSquidSettings.MULTIPLIER_RANGE.last) { r[1] += 1 }
            .apply { contentDescription = "第 ${index + 1} 行 倍率加一" })
        // Delete is offered only while more than one row remains, so the buttons here can never
        // empty the table. After removeAt, the rebuild renumbers the rows that are left.
        if (rows.size > 1) {
            row.addView(ui.text("✕", 16f, Theme.BAD).apply {
                setPadding(ui.dp(6), 0, 0, 0)
                contentDescription = "删除第 ${index + 1} 行"
                setOnClickListener { rows.removeAt(index); build() }
            })
        }
        return row
    }

    /**
     * Lays out a label that fills the row, then minus, the value kept at least 64dp wide, then
     * plus. The caller builds the buttons, so their limits and actions stay with the row.
     */
    private fun slStepper(title: String, value: String, minus: TextView, plus: TextView): LinearLayout {
        val row = ui.row(8)
        row.addView(ui.fill(ui.label(title, 14f, Theme.DIM)))
        row.addView(minus)
        row.addView(ui.label(value, 16f, Theme.TEXT_PRIMARY, true).apply {
            gravity = Gravity.CENTER
            minWidth = ui.dp(64)
        })
        row.addView(plus)
        return row
    }

    /**
     * Makes a fixed 48dp square button. When enabled is false it is marked disabled and gets
     * neither press feedback nor a listener. A tap applies the step and then rebuilds.
     */
    private fun slStepButton(label: String, enabled: Boolean, description: String,
        step: () -> Unit,
    ): TextView = ui.label(label, 20f,
        if (enabled) Theme.TEXT_PRIMARY else Theme.alpha(Theme.DIM, 0.5), true).apply {
        gravity = Gravity.CENTER
        layoutParams = LinearLayout.LayoutParams(ui.dp(48), ui.dp(48))
        background = ui.bg(Theme.FELT, 12f, Theme.BORDER)
        contentDescription = description
        isEnabled = enabled
        if (enabled) {
            ui.pressable(this, 12f)
            setOnClickListener { step(); build() }
        }
    }

    /**
     * Builds the card form of one row: a numbered header with an optional delete button, then one
     * stepper for the count and one for the multiplier. The range checks match the ones in
     * rowView.
     */
    private fun slRowView(index: Int): LinearLayout {
        val card = ui.vertical(8)
        card.setPadding(ui.dp(14), ui.dp(10), ui.dp(10), ui.dp(12))
        card.background = ui.bg(Theme.CARD, 12f, Theme.BORDER)
        val r = rows[index]
        val head = ui.row()
        head.minimumHeight = ui.dp(40)
        head.addView(ui.fill(ui.label("第 ${index + 1} 行", 15f, Theme.TEXT_PRIMARY, true)))
        if (rows.size > 1) {
            head.addView(ui.textButton("删除", Theme.BAD, R.drawable.ic_sl_cross) {
                rows.removeAt(index)
                build()
            }.apply { contentDescription = "删除第 ${index + 1} 行" })
        }
        card.addView(head)
        card.addView(slStepper("持有条数", "${r[0]} 条",
            slStepButton("−", r[0] > AaSquidSettings.COUNT_RANGE.first,
                "第 ${index + 1} 行 条数减一") { r[0] -= 1 },
            slStepButton("+", r[0] < AaSquidSettings.COUNT_RANGE.last,
                "第 ${index + 1} 行 条数加一") { r[0] += 1 }))
        card.addView(slStepper("倍率", "×${r[1]}",
            slStepButton("−", r[1] > AaSquidSettings.MULTIPLIER_RANGE.first,
                "第 ${index + 1} 行 倍率减一") { r[1] -= 1 },
            slStepButton("+", r[1] < AaSquidSettings.MULTIPLIER_RANGE.last,
                "第 ${index + 1} 行 倍率加一") { r[1] += 1 }))
        return card
    }
}
