/*
 * Holds an optional scene and mode; declared is true once either is set.
 */
package com.dormelin.android

data class DdzTableChoice(
  val scene: String? = null,
  val mode: String? = null,
) {
  val declared: Boolean
    get() = scene != null || mode != null

  companion object {
    val NONE = DdzTableChoice()
  }
}
