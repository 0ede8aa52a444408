/*
 * A rectangle given by integer edges, with width and height derived from them.
 */
package com.dormelin.android

data class RelayRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
