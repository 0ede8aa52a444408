/*
 * Lists the businesses the app can enter, with a stored id, a title, a mark and any capture
 * restriction.
 */
package com.dormelin.android

// 软件可进入的业务
enum class GameBusiness(val id: String, val title: String, val mark: String) {
    HOLDEM("holdem", "", ""),
    DDZ("", "", ""),
    ;

    // 该业务尚不支持自动录屏时返回提示，否则为 null
    val captureBlockReason: String?
        get() = when (this) {
            HOLDEM -> null
            DDZ -> "斗地主自动录屏业务尚未开放，请使用人工牌局入口"
        }

    companion object {
        /**
         * A null or unknown stored id falls back to HOLDEM.
         */
        fun fromStored(raw: String?) = entries.firstOrNull { it.id == raw } ?: HOLDEM
    }
}
