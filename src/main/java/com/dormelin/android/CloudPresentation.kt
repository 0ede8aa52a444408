/*
 * Chooses the HUD frame: the server's once received, otherwise the advice or a waiting
 * placeholder.
 */
package com.dormelin.android

fun adviceHudFallback(current: HUDFrame, serverHudReceived: Boolean, advice: String): HUDFrame =
    if (serverHudReceived) current
    else if (advice.isEmpty()) HUDFrame(text = "等待服务器状态", state = "waiting")
    else HUDFrame(text = advice, state = "advice")
