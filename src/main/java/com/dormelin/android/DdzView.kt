/*
 * Holds one immutable snapshot of view state: connection and round flags, hand and advice text,
 * history and candidate moves, session and rule-set identifiers, and nested business, platform and
 * video sub-views.
 */
package com.dormelin.android

/**
 * Every field has a default, so DdzView() gives the idle, unconnected starting state. As a data
 * class it gets structural equality and copy(), so changing one field yields a new snapshot. Only
 * capture and hud may be null. Of the Boolean flags, only ruleSetSupported defaults to true.
 */
data class DdzView(
    val active: Boolean = false,
    val connected: Boolean = false,
    val pending: Boolean = false,
    val message: String = "填写开发服务地址与配对码",
    val started: Boolean = false,
    val canCommit: Boolean = false,
    val canUndo: Boolean = false,
    val actor: Int = 0,
    val hand: String = "尚未开局",
    val target: String = "",
    val remaining: String = "",
    val status: String = "",
    val history: List<String> = emptyList(),
    val advice: String = "",
    val candidates: List<DdzCandidate> = emptyList(),
    val revision: Long = 0L,
    val roundId: String = "",
    val adviceFailed: Boolean = false,
    val sessionId: String = "",
    val generation: Long = 0L,
    val modelSha256: String = "",
    val business: DdzBusinessView = DdzBusinessView(),
    val durable: Boolean = false,
    val automatic: Boolean = false,
    val platform: DdzPlatformView = DdzPlatformView(),
    val video: DdzVideoView = DdzVideoView(),
    val capture: CaptureSettings? = null,
    val hud: HUDFrame? = null,
    val gameApp: String = "",
    val gameAppConfirmed: Boolean = false,
    val gameScene: String = "",
    val gameMode: String = "",
    val tableConfirmed: Boolean = false,
    val sceneUnsupported: Boolean = false,
    val modeUnsupported: Boolean = false,
    val ruleSetId: String = "",
    val ruleSetSupported: Boolean = true,
)
