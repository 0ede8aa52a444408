/*
 * Holds per-node multipliers, checks them against node-count, range and strictly increasing rules,
 * and writes them to JSON only for the wpk platform. Companion helpers format partial lists and
 * compute each node's lowest allowed value.
 */
package com.dormelin.android

import org.json.JSONArray
import org.json.JSONObject

data class SquidManualSettings(val multipliers: List<Int>) {
    /**
     * An invalid list is replaced whole by the default, not repaired.
     */
    fun sanitized(): SquidManualSettings = SquidManualSettings(
        if (multipliersValid(multipliers)) multipliers else DEFAULT.multipliers,
    )

    fun putWireFields(json: JSONObject): JSONObject = json.put(
        "squid_multipliers",
        JSONArray(multipliers),
    )

    fun putWireFields(json: JSONObject, platform: String): JSONObject =
        if (platform == "wpk") putWireFields(json) else json

    fun getLogText(): String = "翻倍倍率=${multipliers.joinToString("→") { "×$it" }}(${multipliers.size}个节点)"

    companion object {
        val NODE_COUNT_RANGE = 1..4
        val MULTIPLIER_RANGE = 2..8
        val DEFAULT = SquidManualSettings(listOf(2, 3, 4))

        fun multipliersValid(m: List<Int>): Boolean {
            if (m.size !in NODE_COUNT_RANGE) return false
            if (m.any { it !in MULTIPLIER_RANGE }) return false
            // Strictly increasing: [2, 3, 4] passes, while [2, 2, 4] fails.
            return m.zipWithNext().all { (a, b) -> a < b }
        }

        fun text(m: List<Int?>): String = m.joinToString(" → ") { value -> value?.let { "×$it" } ?: "×?" }

        fun supported(platform: String): Boolean = platform == "wpk" || platform == "aa"

        /** Minimum multiplier a node may take given the nodes before it. */
        fun floor(values: List<Int?>, index: Int): Int {
            var result = MULTIPLIER_RANGE.first
            for (upper in 0 until index) {
                val value = values[upper]
                // An earlier value v at distance d forces at least v + d to leave room for
                // increases; for [3, null] at index 2 the floor is max(2, 3 + 2) = 5.
                if (value != null) result = maxOf(result, value + (index - upper))
            }
            return result
        }
    }
}
