/*
 * Turns a login expiry time into a notice state with display text. It also formats the expiry time
 * as a date string.
 */
package com.dormelin.android

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

// 到期预警纯逻辑（纯 Kotlin，无 Android 依赖，便于单测）。
// 剩余 <= 0 即过期；剩余 < marginSec 进入预警；否则不提示。
sealed class ExpiryNotice {
    data class Soon(val minutesLeft: Int) : ExpiryNotice()
    object Expired : ExpiryNotice()
    object None : ExpiryNotice()

    val text: String
        get() = when (this) {
            is Soon -> "" + minutesLeft + " 分钟到期，建议现在重新登录"
            Expired -> "登录已过期，请重新登录"
            None -> ""
        }

    companion object {
        fun of(expiryMs: Long?, nowMs: Long, loggedIn: Boolean, marginSec: Long = 600L): ExpiryNotice {
            // Logged out or unknown expiry yields None even if the time has already passed.
            if (!loggedIn || expiryMs == null) return None
            // Dividing by 1000.0 keeps fractions, so 500 ms left still counts as Soon, not
            // Expired.
            val leftSec = (expiryMs - nowMs) / 1000.0
            return when {
                leftSec <= 0.0 -> Expired
                // Rounds up to whole minutes, e.g. 125 000 ms left gives 125 s, then ceil(2.08),
                // so Soon(3).
                leftSec < marginSec -> Soon(max(1, ceil(leftSec / 60.0).toInt()))
                else -> None
            }
        }

        /**
         * A null expiry shows "--".
         */
        fun format(expiryMs: Long?): String =
            expiryMs?.let {
                SimpleDateFormat("", Locale.CHINA).format(Date(it))
            } ?: "--"
    }
}
