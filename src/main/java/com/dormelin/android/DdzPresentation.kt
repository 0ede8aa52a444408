/*
 * Chooses the HUD: the view's own, else advice, else waiting.
 */
package com.dormelin.android

fun ddzHud(view: DdzView): HUDFrame =
    view.hud ?: if (view.advice.isNotEmpty()) {
        HUDFrame(view.advice, "advice")
    } else {
        HUDFrame("等待云端识别", "waiting")
    }
