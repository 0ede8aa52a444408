/*
 * Holds the AA multiplier table and moves it between free text, validation, request JSON and log
 * text. Text from parseTable is not checked, so sanitized (through tableValid) should run before
 * the table is sent. putWireFields writes the whole table, while changedFields writes only a
 * difference from an older value and uses JSON null to clear it.
 */
package com.dormelin.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * AA 翻倍倍率表，对应请求中的 `squid_multipliers` 字段。
 *
 * 行数 1~8，每行 = [条数, 倍率]；条数 2~15，倍率 1~999；条数逐行严格递增，倍率逐行不递减。
 *
 * @param multiplierTable 每项 = [条数, 倍率]；null = 未设置。
 */
data class AaSquidSettings(
    val multiplierTable: List<List<Int>>?,
) {
    /**
     * These ranges are the bounds that tableValid enforces, and UNSET is the instance with no
     * table.
     */
    companion object {
        val ROW_COUNT_RANGE = 1..8
        val COUNT_RANGE = 2..15
        val MULTIPLIER_RANGE = 1..999
        val UNSET = AaSquidSettings(multiplierTable = null)

        private fun tableJson(table: List<List<Int>>): JSONArray =
            JSONArray(table.map { JSONArray(it) })

        /** 结构有效才采纳：行数、条数、倍率都在范围内，且条数严格递增、倍率不递减。 */
        fun tableValid(t: List<List<Int>>): Boolean {
            if (t.size !in ROW_COUNT_RANGE) return false
            // Both trackers start at 1, so the first row passes the ordering check on its range
            // checks alone, because its count is at least 2 and its multiplier at least 1.
            var lastCount = 1
            var lastLimit = 1
            // For example, [[3,2],[5,4]] passes, [[3,2],[3,4]] fails on the repeated count, and
            // [[3,4],[5,2]] fails on the falling multiplier.
            for (row in t) {
                if (row.size != 2) return false
                val count = row.getOrNull(0) ?: return false
                if (count !in COUNT_RANGE || row.getOrNull(1) !in MULTIPLIER_RANGE) return false
                // count 严格大于上一行、倍率不小于上一行
                if (count <= lastCount || row[1] < lastLimit) return false
                lastCount = count
                lastLimit = row[1]
            }
            return true
        }

        /** 日志文案，如「3条×2 5条×4」。 */
        fun tableText(t: List<List<Int>>): String = t.joinToString(" ") { "${it[0]}条×${it[1]}" }

        /**
         * 自由文本「条数:倍率,条数:倍率」→ 倍率表；空白返回 null，无法解析的数字被跳过，不做校验。
         */
        fun parseTable(raw: String?): List<List<Int>>? {
            if (raw.isNullOrBlank()) return null
            // Each comma segment becomes one row. "3:2, 5:x" gives [[3,2],[5]], and an empty
            // segment gives an empty row; tableValid later rejects both.
            return raw.split(',').map { segment ->
                segment.split(':').mapNotNull { it.trim().toIntOrNull() }
            }
        }

        /** 输出 [parseTable] 可读入的文本格式。 */
        fun formatTable(t: List<List<Int>>): String = t.joinToString(",") { "${it[0]}:${it[1]}" }
    }

    /** 结构无效的表一律视为未设置。 */
    fun sanitized(): AaSquidSettings =
        copy(multiplierTable = multiplierTable?.takeIf { tableValid(it) })

    /** 把 AA 倍率表写入请求 JSON（null 跳过）。 */
    fun putWireFields(json: JSONObject): JSONObject = json.apply {
        // The passed object is changed in place and returned, so calls can be chained.
        multiplierTable?.let { put("squid_multipliers", tableJson(it)) }
    }

    /**
     * 只写入与 old 不同的字段；清除时写入 JSON null。
     */
    fun changedFields(old: AaSquidSettings): JSONObject = JSONObject().apply {
        // List equality compares contents, so an equal table rebuilt from text writes nothing,
        // while a change between null and a table does write.
        if (multiplierTable != old.multiplierTable) {
            put("squid_multipliers", multiplierTable?.let { tableJson(it) } ?: JSONObject.NULL)
        }
    }

    val logText: String
        get() = "AA翻倍倍率表=${multiplierTable?.let(Companion::tableText) ?: "未设置"}"
}
