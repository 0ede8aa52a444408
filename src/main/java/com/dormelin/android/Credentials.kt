package com.dormelin.android

/**
 * One stored account record. [token] is the access token (or, for other slots, the stored text),
 * [account] the address it was issued to; [expiry] is in seconds, null when unknown.
 */
data class Credentials(
    val token: String,
    val account: String,
    val platforms: Set<String> = emptySet(),
    val boundMachineID: String? = null,
    val expiry: Long? = null,
) {
    fun expiryMs(): Long? = expiry?.let { it * 1000 }

    // An unknown expiry never expires; otherwise the record is dead from its expiry instant on.
    fun expired(nowMs: Long = System.currentTimeMillis()): Boolean = expiryMs()?.let { it <= nowMs } ?: false

    fun boundTo(machineID: String): Boolean = boundMachineID == machineID

    // Bound to a device and authorized for the platform.
    fun isBound(platform: String): Boolean = boundMachineID != null && platform in platforms
}
