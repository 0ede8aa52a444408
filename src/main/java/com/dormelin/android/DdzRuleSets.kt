/*
 * Lists the accepted rule-set ids and a narrower manualCards subset, checks id format, and maps
 * ids to labels or an unsupported-rules notice.
 */
package com.dormelin.android

object DdzRuleSets {
    const val STANDARD = "standard-three-player-54"
    const val TIANDI = "tiandi-three-player-54-v1"
    val accepted = setOf(STANDARD, TIANDI)
    val manualCards = setOf(STANDARD)
    /**
     * Lowercase letter or digit first, then up to 63 of those or dot, underscore, hyphen: 1 to 64
     * characters.
     */
    private val format = Regex("[a-z0-9][a-z0-9._-]{0,63}")
    fun wellFormed(id: String) = format.matches(id)
    fun label(id: String) = when (id) {
        STANDARD -> "经典规则"
        TIANDI -> "天地癞子规则"
        else -> id
    }
    fun unsupportedNotice(id: String) =
        "云端牌局规则「$id」本版本不支持：已保持连接，不显示建议、不能录入或确认；请升级 App"
}
