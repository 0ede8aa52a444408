/*
 * Fixed caps on capture size: one for edge length, one for total pixels.
 */
package com.dormelin.android

// 长边上限 4096，像素总量上限 8_847_360（4096×2160）。
object DdzCaptureLimits {
  const val MAXIMUM_LONG_EDGE = 4096
  const val MAXIMUM_PIXELS = 8_847_360L
}
