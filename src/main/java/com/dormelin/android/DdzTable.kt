/*
 * Defines the scene and mode ids a table choice can carry and which apps may pick them. An app
 * listed in scopes gets its scenes and modes; any other app gets empty lists, so choice turns
 * every value to null. For apps listed in fixed, declared replaces the given choice with a preset
 * one. Labels map known ids to display text and fall back to the id itself.
 */
package com.dormelin.android

object DdzTable {
    const val SCENE_LOBBY = "lobby"
    const val SCENE_ROOM = "room"
    const val MODE_CLASSIC = "classic"
    const val MODE_NOSHUFFLE = "noshuffle"
    const val MODE_TIANDI = "tiandi"
    const val MODE_UNKNOWN = "unknown"
    val scenes = listOf(SCENE_LOBBY, SCENE_ROOM)
    val modes = listOf(MODE_CLASSIC, MODE_NOSHUFFLE, MODE_TIANDI, MODE_UNKNOWN)
    /**
     * MODE_UNKNOWN is in modes but not in the "hl" list, so choice never yields it for "hl".
     */
    private val scopes = mapOf(
        "hl" to (scenes to listOf(MODE_CLASSIC, MODE_NOSHUFFLE, MODE_TIANDI))
    )
    private val fixed = mapOf(
        "jj" to DdzTableChoice(SCENE_LOBBY, MODE_CLASSIC)
    )
    private val sceneLabels = mapOf(SCENE_LOBBY to "大厅", SCENE_ROOM to "自建房")
    private val modeLabels =
        mapOf(MODE_CLASSIC to "经典", MODE_NOSHUFFLE to "不洗牌", MODE_TIANDI to "天地癞子", MODE_UNKNOWN to "未知玩法")
    fun selectable(app: String?) = app in scopes
    fun scenes(app: String?) = scopes[app]?.first.orEmpty()
    fun modes(app: String?) = scopes[app]?.second.orEmpty()
    /**
     * Null parts always pass, so a choice with both parts null is valid for any app.
     */
    fun valid(app: String?, choice: DdzTableChoice) =
        (choice.scene == null || choice.scene in scenes(app)) &&
            (choice.mode == null || choice.mode in modes(app))
    fun choice(app: String?, scene: String?, mode: String?) = DdzTableChoice(
        scene.takeIf { it in scenes(app) },
        mode.takeIf { it in modes(app) }
    )
    fun declared(app: String?, choice: DdzTableChoice) = fixed[app] ?: choice
    fun isFixed(app: String?) = app in fixed
    fun sceneLabel(id: String) = sceneLabels[id] ?: id
    fun modeLabel(id: String) = modeLabels[id] ?: id
    /**
     * Joins the present parts with a middle dot; a choice with both parts null gives an empty
     * string.
     */
    fun label(choice: DdzTableChoice) = listOfNotNull(
        choice.scene?.let(::sceneLabel),
        choice.mode?.let(::modeLabel)
    ).joinToString(" · ")
}
