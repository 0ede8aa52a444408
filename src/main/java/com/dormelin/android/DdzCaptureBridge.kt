/*
 * Keeps at most one pending capture Request in a shared mutable slot.
 */
package com.dormelin.android

object DdzCaptureBridge {
  data class Request(
    val owner: String, val link: DdzClient,
    val accountMode: Boolean = false, val valid: () -> Boolean
  )
  var request: Request? = null
}
