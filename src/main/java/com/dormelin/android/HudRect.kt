/*
 * Pixel rectangle (left, top, width, height) that HudLayout's placement functions return.
 */
package com.dormelin.android

data class HudRect(val x: Int, val y: Int, val width: Int, val height: Int)
