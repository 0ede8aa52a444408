/*
 * A full-screen dialog where the user picks how many nodes there are and a multiplier for each
 * node. It then hands the list to onDone. All editing state lives in values, where null marks an
 * unpicked node. Every click changes values and calls build(), which discards the scroll content
 * and regenerates it, so the Done state, red highlights and disabled buttons are recomputed each
 * time. onCreate has to run before build(), since build() uses the lateinit content and done
 * views.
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

class SquidMultiplierDialog(
    context: Context,
    private val ui: Ui,
    initial: List<Int>,
    private val onDone: (List<Int>) -> Unit,
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    private lateinit var content: LinearLayout
    private lateinit var done: TextView
    /**
     * This is a fresh copy of initial, so edits never touch the caller's list. Slots are nullable
     * because growing the node count appends empty slots.
     */
    private val values: MutableList<Int?> = initial.toMutableList()
    private val doneColor = if (ui.sl) Theme.LINK else Theme.OK
    private val chosen = if (ui.sl) Theme.ACCENT else Theme.OK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ui.vertical().apply { setBackgroundColor(Theme.BG) }
        // done is created before the header row and before build(), because build() sets its color
        // and enabled state.
        done = ui.text("完成", 16f, doneColor, true).apply {
            setPadding(ui.dp(8), ui.dp(8), 0, ui.dp(8))
            if (ui.sl) { minHeight = ui.dp(48); gravity = Gravity.CENTER_VERTICAL }
            // When complete() returns null, the click does nothing and the dialog stays open.
            setOnClickListener { complete()?.let { onDone(it); dismiss() } }
        }
        root.addView(ui.row().apply {
            setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(12))
            addView(ui.text("取消", 16f, Theme.DIM).apply {
                setPadding(0, ui.dp(8), ui.dp(8), ui.dp(8))
                setOnClickListener { dismiss() }
                if (ui.sl) { minHeight = ui.dp(48); gravity = Gravity.CENTER_VERTICAL }
            })
            addView(ui.fill(ui.text("翻倍倍率", 17f, Theme.TEXT_PRIMARY, true).apply { gravity = Gravity.CENTER }))
            addView(done)
        })
        content = ui.vertical(12).apply { setPadding(ui.dp(18), 0, ui.dp(18), ui.dp(24)) }
        // A height of 0 with weight 1 makes the scroll area fill whatever space the header leaves.
        root.addView(ScrollView(context).apply { addView(content) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (ui.sl) {
            window?.run {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                navigationBarColor = Theme.BG
            }
        }
        build()
    }

    /**
     * A slot is invalid when it is empty or below the floor that SquidManualSettings computes from
     * the other values. For example, if the floor at i is 3, a stored 2 is invalid.
     */
    private fun invalid(i: Int): Boolean {
        val value = values[i]
        return value == null || value < SquidManualSettings.floor(values, i)
    }

    /**
     * The size check rejects any list with empty slots. For example, [2, null, 5] filters to two
     * items against three slots and yields null, so multipliersValid is only asked about fully
     * filled lists.
     */
    private fun complete(): List<Int>? =
        values.filterNotNull().takeIf {
            it.size == values.size && SquidManualSettings.multipliersValid(it)
        }

    private fun build() {
        // Views are never patched in place, so every state change must end in a call to build().
        content.removeAllViews()
        // Done is disabled as well as dimmed, so its listener cannot fire while the settings are
        // incomplete.
        val valid = complete() != null
        done.setTextColor(if (valid) doneColor else Theme.DIM)
        done.isEnabled = valid
        content.addView(ui.text(
            "照建房页填写每个翻倍节点的倍率。例如第 1 个节点是 3 条、对应 2 倍,第 1 个节点就选 2。倍率 2–8,后一个必须比前一个大。",
            12f,
        ))
        content.addView(ui.text("节点个数", 12f))
        content.addView(ui.row(4).apply {
            setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3))
            background = ui.bg(Theme.alpha(Color.WHITE, 0.06), 12f)
            for (count in SquidManualSettings.NODE_COUNT_RANGE) {
                // A count segment is highlighted when it equals the current number of slots.
                val selected = values.size == count
                val label = count.toString()
                addView(ui.text(
                    label,
                    14f,
                    if (selected) Color.WHITE else Theme.alpha(Color.WHITE, 0.85),
                    true,
                ).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, ui.dp(9), 0, ui.dp(9))
                    if (ui.sl) minHeight = ui.dp(48)
                    background = ui.bg(if (selected) chosen else Color.TRANSPARENT, 9f)
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    contentDescription = "节点个数 $count"
                    setOnClickListener {
                        // Shrinking drops slots from the end, and growing appends empty ones, so
                        // earlier picks survive. For example, [2, 4, 6] set to 2 becomes [2, 4],
                        // and set to 5 becomes [2, 4, 6, null, null].
                        while (values.size > count) values.removeAt(values.lastIndex)
                        while (values.size < count) values.add(null)
                        build()
                    }
                })
            }
        })
        for (index in values.indices) content.addView(nodeRow(index))
        content.addView(ui.row().apply {
            setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
            // The summary uses the same validity as Done, so its color tells the user whether
            // saving is possible.
            val tone = if (valid) Theme.OK else Theme.BAD
            background = ui.bg(Theme.alpha(tone, 0.1), 12f, Theme.alpha(tone, 0.45))
            addView(ui.text(
                if (valid) "当前设置" else "还不能保存",
                14f,
                if (valid) Theme.TEXT_PRIMARY else Theme.BAD,
            ))
            addView(ui.weight())
            addView(ui.text(
                SquidManualSettings.text(values),
                14f,
                if (valid) Theme.TEXT_PRIMARY else Theme.BAD,
                true,
            ))
        })
        val defaults = SquidManualSettings.DEFAULT.multipliers
        content.addView(ui.text(
            "恢复默认(${SquidManualSettings.text(defaults)})",
            14f,
            Theme.TEXT_PRIMARY,
        ).apply {
            gravity = Gravity.CENTER
            setPadding(0, ui.dp(11), 0, ui.dp(11))
            if (ui.sl) minHeight = ui.dp(48)
            background = ui.bg(Color.TRANSPARENT, 12f, Theme.alpha(Color.WHITE, 0.18))
            // addAll copies the default elements into values, so later edits leave the DEFAULT
            // list unchanged.
            setOnClickListener { values.clear(); values.addAll(defaults); build() }
        })
        content.addView(ui.text(
            "节点个数要和牌桌上显示的一致。对不上时,那一轮服务器不发鱿鱼建议。",
            12f,
        ))
    }

    private fun nodeRow(i: Int): LinearLayout {
        // Only a chosen value that fails the floor is flagged in red. An empty slot stays neutral.
        val invalidSelection = invalid(i) && values[i] != null
        val previous = values.getOrNull(i - 1)
        // This is true when the previous node holds a chosen value that is itself invalid. The
        // message then points at that node instead of quoting its multiplier.
        val invalidBecausePrevious = i > 0 && invalid(i - 1) && values[i - 1] != null
        return ui.vertical(9).apply {
            setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
            background = ui.bg(
                if (invalidSelection) Theme.alpha(Theme.BAD, 0.08)
                else Theme.alpha(Color.WHITE, 0.035),
                12f,
                if (invalidSelection) Theme.alpha(Theme.BAD, 0.7) else Theme.alpha(Color.WHITE, 0.08),
            )
            addView(ui.row().apply {
                addView(ui.text("第 ${i + 1} 个节点", 14f, Theme.TEXT_PRIMARY, true))
                addView(ui.weight())
                val selected = values[i]?.let { "×$it" } ?: "未选"
                addView(ui.text(
                    selected,
                    14f,
                    if (invalidSelection) Theme.BAD
                    else when {
                        values[i] == null -> Theme.DIM
                        ui.sl -> Theme.HIGHLIGHT
                        else -> Theme.OK
                    },
                    true,
                ))
            })
            // Buttons below this floor are disabled. A value that was already stored can still sit
            // under it, for example when an earlier node is raised later, and it stays selected
            // and is shown in red.
            val floor = SquidManualSettings.floor(values, i)
            val numbers = SquidManualSettings.MULTIPLIER_RANGE.toList()
            // When ui.sl is set, the choices wrap into rows of four. Otherwise they share one row.
            val rows = if (ui.sl) numbers.chunked(4) else listOf(numbers)
            for (numberRow in rows) {
                addView(ui.row(6).apply {
                    for (multiplier in numberRow) {
                        val selected = values[i] == multiplier
                        val disabled = multiplier < floor
                        addView(ui.text(
                            multiplier.toString(),
                            14f,
                            when {
                                selected -> Color.WHITE
                                disabled -> Theme.alpha(Theme.DIM, 0.45)
                                else -> Theme.TEXT_PRIMARY
                            },
                            true,
                        ).apply {
                            gravity = Gravity.CENTER
                            minHeight = ui.dp(if (ui.sl) 48 else 34)
                            background = ui.bg(
                                when {
                                    selected && invalidSelection -> Theme.alpha(Theme.BAD, 0.35)
                                    selected -> chosen
                                    else -> Theme.alpha(Color.WHITE, if (disabled) 0.03 else 0.08)
                                },
                                9f,
                                if (selected && invalidSelection) Theme.BAD else null,
                                1.5f,
                            )
                            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                            isEnabled = !disabled
                            contentDescription = "第 ${i + 1} 个节点 倍率 $multiplier"
                            // Picking a value rebuilds the whole content, because it can change
                            // later nodes' floors and whether Done is enabled.
                            setOnClickListener { values[i] = multiplier; build() }
                        })
                    }
                    // The last row is padded with spacers so its buttons keep the same width as
                    // the full rows. For example, seven values make rows of 4 and 3, and the
                    // second row gets one spacer.
                    if (ui.sl) repeat(4 - numberRow.size) { addView(ui.weight()) }
                })
            }
            if (invalidSelection) {
                // previous is null for the first node or when the node before is empty. Because i
                // is zero-based, "$i" names the previous node in one-based terms. For example, i =
                // 2 refers to node 2, which is values[1].
                val message = when {
                    previous == null -> "要比前面的节点大"
                    invalidBecausePrevious ->
                        "要比第 $i 个节点大"
                    else -> "要比第 $i 个节点(×$previous)大,请重选"
                }
                addView(ui.text(message, 11f, Theme.BAD))
            }
        }
    }
}
