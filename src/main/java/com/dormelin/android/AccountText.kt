package com.dormelin.android

import java.util.Locale

/** Mobile-account display strings. */
object AccountText {
    /**
     * Shown wherever a value is null or a hand count can't be computed.
     */
    const val MISSING = "—"

    /** Comma-grouped full gas amount. */
    fun gas(gas: Int?): String = gas?.let { "%,d".format(Locale.US, it) } ?: MISSING

    /** Estimate full remaining hands from the gas allowance and per-hand cost. */
    fun hands(gas: Int?, cost: Int): String =
        if (gas == null || cost <= 0) MISSING
        else "约 ${"%,d".format(Locale.US, gas / cost)} 手"

    /** Settings chip: prefer hands; fall back to raw gas without a cost. */
    fun chip(gas: Int?, cost: Int): String =
        if (gas != null && cost > 0) hands(gas, cost) else "算力 ${gas(gas)}"

    /**
     * A null expiry shows the placeholder; otherwise ExpiryNotice formats it.
     */
    fun expiry(expiryMs: Long?): String =
        expiryMs?.let(ExpiryNotice::format) ?: MISSING

    /** First visible character as an uppercase monogram; whitespace remains a placeholder. */
    fun initial(account: String): String =
        account.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
}
