package com.dormelin.android

/** A device bound to the account. */
data class BoundDevice(val id: String, val name: String)
