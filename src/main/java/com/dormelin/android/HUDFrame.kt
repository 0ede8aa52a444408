/*
 * Holds one HUD update's text fields and generation number, and builds it from a JSON object, with
 * gen set to 0 when the key is absent.
 */
package com.dormelin.android

import org.json.JSONObject

data class HUDFrame(
    val text: String = "等待开始录屏",
    val state: String = "idle",
    val detail: String = "",
    val hand: String = "",
    val board: String = "",
    val gen: Long = 0,
    val main: String = "",
    val mode: String = ""
) {
    /**
     * Uses text unless both mode and main are non-empty.
     */
    val mainLine: String get() = if (mode.isEmpty() || main.isEmpty()) text else main

    companion object {
    fun parse(j: JSONObject): HUDFrame = with(j) {
            HUDFrame(
                text("text"), text("state"),
                text("detail"), text("hand"), text("board"),
                optLong("gen", 0), text("main"), text("mode")
            )
        }
    }
}
