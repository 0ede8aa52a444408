/*
 * Holds one validated snapshot of a round's platform state: access, AI, fee and report statuses,
 * each with its text, plus three action flags. The default values describe an unavailable
 * platform, and only parse sets available to true. parse checks the schema, platform name, round
 * id and an optional expected revision. It then rejects any status outside its allowed set and any
 * flag that contradicts those statuses. Any failed check throws, so a caller gets either a
 * consistent view or an exception.
 */
package com.dormelin.android

import org.json.JSONObject

data class DdzPlatformView(
    val available: Boolean = false,
    val access: String = "unavailable",
    val aiStatus: String = "idle",
    val ai: String = "平台 AI 尚未授权接入",
    val feeStatus: String = "unconfirmed",
    val fee: String = "尚无平台费用回执",
    val reportStatus: String = "not_submitted",
    val report: String = "尚未提交平台",
    val canRequest: Boolean = false,
    val canSubmit: Boolean = false,
    val canResume: Boolean = false
) {
    companion object {
        /**
         * Allowed reportStatus values, checked only in parse.
         */
        private val reports = setOf(
            "not_submitted",
            "pending",
            "sending",
            "retry",
            "acknowledged",
            "failed",
            "auth_required"
        )

        fun parse(
            data: JSONObject,
            roundId: String,
            revision: Long? = null,
            archive: Boolean = false
        ): DdzPlatformView {
            // The schema must be read back as Int 1, because a Long or Double 1 fails this
            // equality.
            require(data.get("schema") == 1 &&
                data.getString("platformName") == "wlsc" &&
                data.getString("roundId") == roundId)
            // Only integral JSON numbers are accepted, so 3.0 is rejected even though its value is
            // whole.
            val currentRevision = data.get("revision").let {
                require(it is Int || it is Long)
                (it as Number).toLong()
            }
            // When the caller passes a revision it must match exactly: an expected 5 against data
            // holding 6 fails.
            require(currentRevision >= 0 && (revision == null || currentRevision == revision))

            val access = data.parseText("access")
            val aiStatus = data.parseText("aiStatus")
            val feeStatus = data.parseText("feeStatus")
            val reportStatus = data.parseText("reportStatus")
            require(access in setOf("authorized", "auth_required", "storage_error"))
            require(aiStatus in setOf("idle", "sending", "ready", "uncertain"))
            require(feeStatus in setOf("unconfirmed", "confirmed", "conflict"))
            require(reportStatus in reports)
            val canRequest = data.parseFlag("canRequest")
            val canSubmit = data.parseFlag("canSubmit")
            val canResume = data.parseFlag("canResume")
            // Each flag requires its matching state; for example, canSubmit true with reportStatus
            // "pending" fails.
            require(!(canRequest || canSubmit) || access == "authorized")
            require(!canRequest || aiStatus == "idle")
            require(!canSubmit || reportStatus == "not_submitted")
            require(!canResume || access == "auth_required")
            // An archived view must have every action flag false.
            require(!archive || (!canRequest && !canSubmit && !canResume))

            return DdzPlatformView(
                available = true,
                access = access,
                aiStatus = aiStatus,
                ai = data.parseText("aiText"),
                feeStatus = feeStatus,
                fee = data.parseText("feeText"),
                reportStatus = reportStatus,
                report = data.parseText("reportText"),
                canRequest = canRequest,
                canSubmit = canSubmit,
                canResume = canResume
            )
        }

        /**
         * Rejects any text longer than 4096 characters.
         */
        private fun JSONObject.parseText(key: String): String {
            val value = getString(key)
            require(value.length <= 4096)
            return value
        }

        /**
         * Accepts only real JSON booleans; a string "true" throws IllegalStateException here.
         */
        private fun JSONObject.parseFlag(key: String): Boolean =
            get(key) as? Boolean ?: error("Invalid platform flag")
    }
}
