package com.dormelin.android

/**
 * A server HUD always wins; otherwise any advice text becomes the title.
 */
fun adviceHudFallback(current: HUDFrame, serverHudReceived: Boolean, advice: String): HUDFrame =
    if (serverHudReceived) current
    else if (advice.isEmpty()) HUDFrame(title = "等待服务器状态", action = "waiting")
    else HUDFrame(title = advice, action = "advice")
