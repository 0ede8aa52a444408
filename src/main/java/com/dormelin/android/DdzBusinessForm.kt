/*
 * Builds scrolling Android dialogs that collect round data as string maps keyed by field name.
 * Each public function declares a field list and passes it to show, which adds a text box or
 * spinner per field and passes the values to the caller's submit callback. The caller's draft map
 * is shared state: it fills each widget on open and gets every current value back when the dialog
 * is dismissed, including on cancel. If submit throws, the dialog stays open and shows the
 * exception message in red.
 */
package com.dormelin.android

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

object DdzBusinessForm {
    /**
     * Every identifier is typed by hand. Each spinner's first choice has the empty key, so an
     * untouched spinner submits "".
     */
    fun context(
        activity: Activity,
        draft: MutableMap<String, String>,
        submit: (Map<String, String>) -> Unit,
    ): AlertDialog = show(
        activity,
        "确认业务资料",
        "按实际牌局填写。局、发牌实例与玩家标识不会自动生成。确认后本局固定；这一步不调用收费接口。",
        draft,
        listOf(
            Field("roomMode", "房型", listOf("" to "请选择", "match" to "普通匹配", "friend" to "好友房")),
            Field("roundCount", "本场局数", listOf("" to "请选择") + listOf(1, 9, 18, 27).map { it.toString() to "$it 局" }),
            Field("gameId", "本局标识"),
            Field("gameInstanceId", "本次发牌实例标识"),
            Field("playerId", "本人游戏玩家标识"),
            Field("roomHash", "完整房间标识（好友房必填）"),
            Field("basicScore", "实际底分：1、2或3"),
            Field("physicalSeats", "地主 / 上家 / 下家的物理座位：用空格分开"),
            Field("doubleLevels", "地主 / 上家 / 下家的加倍档：0不加倍、1加倍、2超级加倍"),
        ),
        submit,
    )

    fun generatedContext(
        activity: Activity,
        draft: MutableMap<String, String>,
        saved: DdzGeneratedIdentity?,
        submit: (Map<String, String>) -> Unit,
    ): AlertDialog {
        // putIfAbsent only fills missing keys, so values kept from an earlier opening of this
        // dialog win over the saved identity.
        if (saved != null) {
            draft.putIfAbsent("nickname", saved.nickname)
            draft.putIfAbsent("roomMode", saved.roomMode)
            draft.putIfAbsent("roundCount", saved.roundCount.toString())
        }
        val references = buildList {
            add("" to "请选择")
            add("new" to "另开一场（匹配或新好友房）")
            // The continue option is offered only when canContinue is true. Its key is
            // saved.roomHash, so roomReference submits "", "new" or that hash.
            if (saved?.canContinue == true) {
                add(
                    saved.roomHash to
                        if (saved.roomMode == "friend") "继续本场好友房（${saved.roundCount} 局）" else "继续未结束的本局匹配",
                )
            }
        }
        return show(
            activity,
            "确认业务资料",
            "填写本人游戏昵称。房间标识自动生成并保存；好友房续局请选择“继续本场”。确认后本局资料固定。",
            draft,
            listOf(
                Field("nickname", "本人游戏昵称"),
                Field("roomMode", "房型", listOf("" to "请选择", "match" to "普通匹配", "friend" to "好友房")),
                Field("roundCount", "本场局数", listOf("" to "请选择") + listOf(1, 9, 18, 27).map { it.toString() to "$it 局" }),
                Field("roomReference", "场次", references),
                Field("handNumber", "好友房当前第几局（按游戏显示填写；匹配留空）"),
                Field("basicScore", "实际底分：1、2或3"),
                Field("physicalSeats", "地主 / 上家 / 下家的物理座位：用空格分开"),
                Field("doubleLevels", "地主 / 上家 / 下家的加倍档：0不加倍、1加倍、2超级加倍"),
            ),
            submit,
        )
    }

    /**
     * With generated true, the roomId and handNumber fields are left out. The prompt text states
     * that room, round and own identifiers carry over from the opening record.
     */
    fun settlement(
        activity: Activity,
        draft: MutableMap<String, String>,
        submit: (Map<String, String>) -> Unit,
        generated: Boolean = false,
    ): AlertDialog = show(
        activity,
        "确认结算资料",
        if (generated) {
            "按游戏结算画面填写。房间、局次和本人标识沿用开局记录，无需填写。本人手牌及已出完者余牌自动补全。确认后本局动作冻结。"
        } else {
            "按游戏结算画面填写。本人手牌、本人标识及已出完者的余牌由服务器确认记录补全。确认后本局动作冻结；资料尚不提交平台。"
        },
        draft,
        buildList {
            add(Field("endType", "实际结算胜负", listOf("" to "请选择", "landlord_win" to "地主胜", "farmer_win" to "农民胜")))
            add(Field("isSpring", "春天或反春", listOf("" to "尚未确认", "false" to "不是春天或反春", "true" to "春天或反春")))
            if (!generated) {
                add(Field("roomId", "原始房间标识（好友房与开局一致）"))
                add(Field("handNumber", "游戏显示的局次（未知留空）"))
            }
            // forEachIndexed builds keys with suffixes 0, 1 and 2 for landlord, upper farmer and
            // lower farmer. For example, score1 holds the upper farmer's score change.
            listOf("地主", "上家农民", "下家农民").forEachIndexed { index, role ->
                add(Field("score$index", "$role 得分变化（未知留空）"))
                add(Field("cards$index", "$role 终局余牌（未知留空，已出完填“空”）"))
                add(Field("player$index", "$role 玩家标识（未知留空）"))
            }
        },
        submit,
    )

    /**
     * An empty choices list makes a free-text field. Each pair holds the submitted value first and
     * the displayed label second.
     */
    private data class Field(
        val key: String,
        val label: String,
        val choices: List<Pair<String, String>> = emptyList(),
    )

    private fun show(
        activity: Activity,
        title: String,
        description: String,
        draft: MutableMap<String, String>,
        fields: List<Field>,
        submit: (Map<String, String>) -> Unit,
    ): AlertDialog {
        val density = activity.resources.displayMetrics.density
        val padding = (16 * density).toInt()
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        container.addView(TextView(activity).apply { text = description })
        // The insertion-ordered map makes collect return keys in field order. Each reader reads
        // its widget's live state when called.
        val readers = linkedMapOf<String, () -> String>()
        fun collect() = readers.mapValues { it.value() }
        fields.forEach { field ->
            container.addView(TextView(activity).apply {
                text = field.label
                setPadding(0, padding, 0, 0)
            })
            if (field.choices.isEmpty()) {
                val input = EditText(activity).apply {
                    hint = field.label
                    // Turning off view state saving keeps the draft as the only source of restored
                    // text.
                    isSaveEnabled = false
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    setText(draft[field.key] ?: "")
                }
                container.addView(input)
                readers[field.key] = { input.text.toString() }
            } else {
                val spinner = Spinner(activity).apply { isSaveEnabled = false }
                spinner.adapter = ArrayAdapter(
                    activity,
                    android.R.layout.simple_spinner_dropdown_item,
                    field.choices.map { it.second },
                )
                // A draft value that matches no choice gives index -1, which is raised to 0, the
                // placeholder. For example, roundCount "5" shows "请选择".
                spinner.setSelection(
                    field.choices.indexOfFirst { it.first == (draft[field.key] ?: "") }.coerceAtLeast(0),
                )
                container.addView(spinner)
                // The selected position maps back to the pair's first element, so submit receives
                // "friend" rather than "好友房".
                readers[field.key] = { field.choices[spinner.selectedItemPosition].first }
            }
        }
        val error = TextView(activity).apply { setTextColor(0xffc82d2d.toInt()) }
        container.addView(error)
        // The positive button gets a null listener here. The real listener is attached only after
        // show(), because getButton returns null before then. The builder's default handling would
        // also close the dialog even when submit fails.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(ScrollView(activity).apply { addView(container) })
            .setNegativeButton("取消", null)
            .setPositiveButton("确认资料", null)
            .create()
        // This runs on cancel, on back and after a successful submit, so the draft always keeps
        // the last entered values.
        dialog.setOnDismissListener { draft.putAll(collect()) }
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // runCatching catches anything submit throws. The dialog is dismissed only when submit
            // returns normally.
            runCatching { submit(collect()) }
                .onSuccess { dialog.dismiss() }
                .onFailure { error.text = it.message ?: "资料格式有误，请核对" }
        }
        return dialog
    }
}
