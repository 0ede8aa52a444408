/*
 * Parses product quota data into a gas balance, an optional free-game count, per-quota prices,
 * expiry seconds and a forced-update flag. Every integer must be a non-negative Int or Long. parse
 * turns any failure, including missing keys and wrong types, into one LoginFailure with code -1
 * and discards the original exception.
 */
package com.dormelin.android

import org.json.JSONObject

data class DdzProductInfo(
    val gas: Long,
    val freeGames: Long?,
    val prices: Map<Int, Long>,
    val expiresSeconds: Long?,
    val forceUpdate: Boolean
) {
    companion object {
        const val PLATFORM = "wlsc"

        // Accepts only non-negative Int or Long JSON values.
        private fun parseInteger(value: Any): Long {
            require(value is Int || value is Long)
            val result = (value as Number).toLong()
            require(result >= 0)
            return result
        }

        fun parse(data: JSONObject): DdzProductInfo =
            try {
                val gas = parseInteger(data.get("gas"))
                val update = data.get("is_force_update") as? Boolean
                    ?: error("update")
                // The expires key must be present, even when its value is null. A missing
                // free_games or ddz_prices key passes, because isNull is true for absent keys.
                require(data.has("expires"))
                val expiresSeconds = if (data.isNull("expires")) {
                    null
                } else {
                    parseInteger(data.get("expires"))
                }
                // Keeps expiresSeconds * 1000 within the Long range.
                require(expiresSeconds == null || expiresSeconds <= Long.MAX_VALUE / 1000)
                val freeGames = if (data.isNull("free_games")) {
                    null
                } else {
                    val free = data.getJSONObject("free_games")
                    // Free games count only when platform_name equals PLATFORM.
                    require(free.get("platform_name") == PLATFORM)
                    parseInteger(free.get("remaining"))
                }
                val prices = linkedMapOf<Int, Long>()
                if (!data.isNull("ddz_prices")) {
                    val raw = data.getJSONObject("ddz_prices")
                    // Only the keys default_1, default_9, default_18 and default_27 are read, in
                    // that order, and absent ones are skipped. For example, only default_9 present
                    // yields {9=price}.
                    for (quota in listOf(1, 9, 18, 27)) {
                        val key = "default_$quota"
                        if (raw.has(key)) {
                            prices[quota] = parseInteger(raw.get(key))
                        }
                    }
                }
                DdzProductInfo(gas, freeGames, prices, expiresSeconds, update)
            } catch (error: Exception) {
                throw LoginFailure(-1, "斗地主额度信息不完整，请刷新或联系服务方")
            }
    }
}
