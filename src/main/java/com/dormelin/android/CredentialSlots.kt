package com.dormelin.android

/** Slot names for account records, per login site. */
object CredentialSlots {
    fun shared(loginBase: String): String = "account:shared:$loginBase"

    // Per-platform slots of older versions.
    fun legacy(platform: String, loginBase: String): String = "account:$platform:$loginBase"
}
