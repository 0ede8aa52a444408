/*
 * Immutable snapshot of what the client UI shows: capture flags, connection text, HUD frame,
 * guidance, advice, stats, session and sign-in details, all defaulting to an idle, signed-out
 * state.
 */
package com.dormelin.android

/**
 * ClientState overwrites operationInProgress on every update, so setting it inside a change has no
 * effect.
 */
data class ClientSnapshot(
    val running: Boolean = false,
    val captureBusiness: GameBusiness? = null,
    val stopping: Boolean = false,
    val operationInProgress: Boolean = false,
    val streaming: Boolean = false,
    val failed: Boolean = false,
    val connection: String = "等待开始录屏",
    val hud: HUDFrame = HUDFrame(),
    val guidanceTitle: String = "",
    val guidanceDetail: String = "",
    val advice: String = "",
    val adviceTransport: String = "",
    val gas: Int? = null,
    val cost: Int? = null,
    val stats: UplinkStats = UplinkStats(),
    val sessionID: String = "",
    val capture: CaptureSettings? = null,
    val serverVersion: String = "",
    val workerStatus: String = "",
    val gatewayError: String = "",
    val adviceState: AdviceModelState? = null,
    // The signed-in account's token and its expiry (ms); null when signed out.
    val v8Token: String? = null,
    val v8Expiry: Long? = null
) {
    /**
     * Keeps only non-empty parts, so a title alone yields just the title and both empty yield an
     * empty string.
     */
    val guidance: String
        get() = listOf(guidanceTitle, guidanceDetail)
            .filter(String::isNotEmpty)
            .joinToString("\n")
}
