/*
 * Groups session items with an optional nextAfter string.
 */
package com.dormelin.android

data class DdzRemotePage(
    val items: List<DdzRemoteSession>,
    val nextAfter: String?
)
