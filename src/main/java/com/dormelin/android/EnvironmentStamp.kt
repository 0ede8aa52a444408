/*
 * Decides from a stored stamp whether environment-bound settings must be cleared for the current
 * environment.
 */
package com.dormelin.android

object EnvironmentStamp {
    const val KEY = "settings_environment"
    // 绑定到环境的键
    val SCOPED_KEYS = listOf("server", "")

    // 当前环境与记录的戳不一致才需要清；从未记录时只有生产环境需要清
    fun shouldReset(stamp: String?, current: String): Boolean = (stamp ?: if (current == "production") "unstamped" else current).let { it != current }
}
