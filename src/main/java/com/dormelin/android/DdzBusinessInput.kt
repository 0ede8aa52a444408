/*
 * Turns a map of form-field texts into org.json objects: a context keyed by explicit ids, a
 * context keyed by nickname, or a settlement. Every builder reads fields through value, which
 * trims them and treats a missing key as empty. Integer fields go through number and three-part
 * fields through triple. Bad input is not corrected: require throws IllegalArgumentException and
 * error throws IllegalStateException, each with a message for the form user. The object keeps no
 * state, so the builders can be called in any order.
 */
package com.dormelin.android

import org.json.JSONArray
import org.json.JSONObject

internal object DdzBusinessInput {
    private fun value(fields: Map<String, String>, key: String) = fields[key].orEmpty().trim()

    /**
     * Accepts only text that fits in a Long, such as "-3". Empty text or "3.5" throws
     * IllegalStateException instead of defaulting to zero.
     */
    private fun number(text: String) = text.toLongOrNull()
        ?: error("请填写整数，未知值留空")

    /**
     * Empty text marks an unknown value and becomes JSON null, not an exception.
     */
    private fun optional(text: String): Any =
        if (text.isEmpty()) JSONObject.NULL else number(text)

    private fun triple(text: String): JSONArray {
        // A separator is any run of spaces, ASCII commas, full-width commas or slashes, so "1,
        // 2/3" splits into three parts. A leading separator yields an empty first part, which
        // number rejects.
        val parts = text.split(Regex("[\\s,，/]+"))
        // Input such as "1 2" or "1 2 3 4" fails here, before any part is parsed.
        require(parts.size == 3) { "请按地主、上家、下家的顺序填写三项" }
        return JSONArray(parts.map(::number))
    }

    fun context(fields: Map<String, String>) = JSONObject().apply {
        val mode = value(fields, "roomMode")
        // Only these two modes pass; an empty choice fails too.
        require(mode in listOf("match", "friend")) { "请选择实际房型" }
        // Each id is stored under the same key it was read from.
        listOf("gameId", "gameInstanceId", "playerId").forEach {
            val id = value(fields, it)
            require(id.isNotEmpty()) { "请填写实际局、发牌实例与玩家标识" }
            put(it, id)
        }
        put("roomMode", mode)
        put("roundCount", number(value(fields, "roundCount")))
        // An empty hash is stored as explicit JSON null, so the key is still written.
        put("roomHash", value(fields, "roomHash").ifEmpty { null } ?: JSONObject.NULL)
        put("physicalSeats", triple(value(fields, "physicalSeats")))
        put("basicScore", number(value(fields, "basicScore")))
        put("doubleLevels", triple(value(fields, "doubleLevels")))
    }

    fun generatedContext(fields: Map<String, String>) = JSONObject().apply {
        val nickname = value(fields, "nickname")
        require(nickname.isNotEmpty()) { "请填写本人游戏昵称" }
        val mode = value(fields, "roomMode")
        require(mode in listOf("match", "friend")) { "请选择实际房型" }
        val reference = value(fields, "roomReference")
        require(reference.isNotEmpty()) { "请选择另开一场或继续本场" }
        val handNumber = value(fields, "handNumber")
            .ifEmpty { if (mode == "match") "0" else "" }
        put("nickname", nickname)
        put("roomMode", mode)
        // The choice "new" becomes JSON null; any other value is kept as the reference text.
        put("roomReference", if (reference == "new") JSONObject.NULL else reference)
        put("handNumber", number(handNumber))
        put("roundCount", number(value(fields, "roundCount")))
        put("physicalSeats", triple(value(fields, "physicalSeats")))
        put("basicScore", number(value(fields, "basicScore")))
        put("doubleLevels", triple(value(fields, "doubleLevels")))
    }

    fun settlement(fields: Map<String, String>): JSONObject {
        // Only the exact texts "true" and "false" pass.
        val spring = when (value(fields, "isSpring")) {
            "true" -> true
            "false" -> false
            else -> error("请确认是否春天或反春")
        }
        val finish = value(fields, "endType")
        require(finish in listOf("landlord_win", "farmer_win")) { "请选择实际结算胜负" }
        val scores = JSONArray()
        val cards = JSONArray()
        val players = JSONArray()
        // Fields are suffixed 0, 1 and 2, so each array keeps that seat order.
        repeat(3) {
            scores.put(optional(value(fields, "score$it")))
            val raw = value(fields, "cards$it")
            // Empty text means unknown cards (null), the marker in the second branch means a known
            // empty hand, and any other text is parsed by DdzInput.cards.
            cards.put(
                when (raw) {
                    "" -> JSONObject.NULL
                    "空" -> JSONArray()
                    else -> DdzInput.cards(raw)
                },
            )
            // Player ids are stored even when empty.
            players.put(value(fields, "player$it"))
        }
        return JSONObject().apply {
            put("endType", finish)
            put("isSpring", spring)
            put("scores", scores)
            put("finalCards", cards)
            put("playerIds", players)
            put("roomId", value(fields, "roomId").ifEmpty { null } ?: JSONObject.NULL)
            put("handNumber", optional(value(fields, "handNumber")))
        }
    }
}
