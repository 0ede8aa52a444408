/*
 * Derives which games and platforms are available from the set of open platform keys. Platforms
 * are filtered per game, a game counts as open when any of its platforms is open, and stored
 * choices are corrected to open ones.
 */
package com.dormelin.android

object GameCatalog {
    /**
     * Splits on commas, trims and drops empty entries, so " a, ,b,a" gives {"a", "b"}.
     */
    fun parse(raw: String): Set<String> = raw.split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toSet()

    /**
     * A getter, so the applied set is re-read on each access, including as a default argument.
     */
    val openPlatformKeys: Set<String>
        get() = OpenPlatforms.state.applied

    fun allPlatforms(game: GameBusiness): List<GamePlatform> = when (game) {
        GameBusiness.HOLDEM -> listOf(
            GamePlatform("", "WePoker"),
            GamePlatform("aa", "AaPoker"),
        )
        GameBusiness.DDZ -> DdzGameApp.selectableIds.map { GamePlatform(it, DdzGameApp.label(it)) }
    }

    // 业务内只列出已开放的平台
    fun platforms(game: GameBusiness, open: Set<String> = openPlatformKeys): List<GamePlatform> = allPlatforms(game).filter { it.key in open }

    // 业务级：该业务还有平台开着才算开放
    fun openGames(open: Set<String> = openPlatformKeys): List<GameBusiness> = GameBusiness.entries.filter { platforms(it, open).isNotEmpty() }

    fun isOpen(game: GameBusiness, open: Set<String> = openPlatformKeys): Boolean = platforms(game, open).isNotEmpty()

    // 持久化的业务若被关停，修正到仍开放的业务，避免 UI 卡在不可达页面
    fun resolveGame(stored: GameBusiness, open: Set<String> = openPlatformKeys): GameBusiness = if (isOpen(stored, open)) stored else openGames(open).firstOrNull() ?: GameBusiness.HOLDEM

    /**
     * Keeps the stored key if its platform is still open, otherwise uses the first open holdem
     * platform, and returns an empty string when none is open.
     */
    fun resolveHoldemPlatform(stored: String?, open: Set<String> = openPlatformKeys): String {
        val list = platforms(GameBusiness.HOLDEM, open)
        return list.firstOrNull { it.key == stored }?.key ?: list.firstOrNull()?.key ?: ""
    }

    /**
     * Counts 0 to 10 use the list. Any other value, including a negative one, falls back to its
     * decimal string, e.g. 12 gives "12".
     */
    fun countText(count: Int): String = listOf("", "", "", "", "", "", "", "", "", "", "")
        .getOrElse(count) { count.toString() }
}
