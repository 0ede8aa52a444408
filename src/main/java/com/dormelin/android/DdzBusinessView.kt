/*
 * Holds the business state shown to the user, where the defaults stand for "not available". parse
 * builds the state from the raw snapshot's business object and the presentation's business object,
 * and it can also compare them with a platform view. It checks every link between these sources
 * and throws instead of repairing a mismatch. roomId is chosen from the confirmed context and from
 * any generated identity.
 */
package com.dormelin.android

import org.json.JSONObject

data class DdzBusinessView(
    val available: Boolean = false,
    val confirmed: Boolean = false,
    val settled: Boolean = false,
    val canConfirm: Boolean = false,
    val canSettle: Boolean = false,
    val summary: String = "连接支持业务资料的开发服务后填写",
    val settlement: String = "等待确认结算",
    val report: String = "尚未提交平台",
    val roomId: String = "",
    val identityByNickname: Boolean = false,
    val generatedIdentity: DdzGeneratedIdentity? = null,
) {
    companion object {
        fun parse(
            snapshot: JSONObject,
            presentation: JSONObject,
            roundId: String,
            platform: DdzPlatformView = DdzPlatformView(),
        ): DdzBusinessView {
            // Both inputs must contain "business"; getJSONObject throws if it is missing.
            val rawBusiness = snapshot.getJSONObject("business")
            val business = presentation.getJSONObject("business")
            require(
                rawBusiness["schema"] == 1 && business["schema"] == 1 &&
                    business.getString("platformName") == "wlsc",
            )
            // If no platform is available, the status must be "not_submitted". Otherwise it must
            // equal the platform's status.
            val report = business.getString("reportStatus")
            require(
                report == (
                    if (platform.available) platform.reportStatus else "not_submitted"
                    ),
            )
            if (platform.available) {
                require(business.getString("reportText") == platform.report)
            }
            val confirmed = business.flag("contextConfirmed")
            val settled = business.flag("settlementConfirmed")
            // Each confirmed flag must match whether the raw snapshot holds the matching object.
            require(
                confirmed == !rawBusiness.isNull("context") &&
                    settled == !rawBusiness.isNull("settlement"),
            )
            // A report needs a settlement. Requesting is allowed only after confirmation and
            // before settlement. Submitting is allowed only after settlement.
            require(report == "not_submitted" || settled)
            require(!platform.canRequest || (confirmed && !settled))
            require(!platform.canSubmit || settled)
            // A missing key counts as false, but a key that holds a non-boolean value makes flag
            // throw.
            val nicknameIdentity = business.has("identityByNickname") &&
                business.flag("identityByNickname")
            val generated = rawBusiness.takeIf { it.has("generatedIdentity") }
                ?.getJSONObject("generatedIdentity")?.let(DdzGeneratedIdentity::parse)
            // A generated identity requires nickname identity.
            require(generated == null || nicknameIdentity)
            var identityRoom = ""
            if (confirmed) {
                val context = rawBusiness.getJSONObject("context")
                require(context.getString("coreRoundId") == roundId)
                if (!context.isNull("roomHash")) {
                    identityRoom = context.getString("roomHash")
                }
                // The generated identity must match the round and the mode. In friend rooms its
                // hash must also equal the context hash, and a null context hash is compared as
                // "". Its hash then replaces the context hash.
                generated?.let {
                    require(
                        it.coreRoundId == roundId &&
                            it.roomMode == context.getString("roomMode") &&
                            (
                                it.roomMode != "friend" ||
                                    identityRoom == it.roomHash
                                ),
                    )
                    identityRoom = it.roomHash
                }
                if (settled) {
                    val settlement = rawBusiness.getJSONObject("settlement")
                    // The settlement's snake_case ids must equal the context's camelCase ids.
                    require(
                        settlement.getString("game_id") == context.getString("gameId") &&
                            settlement.getString("game_instance_id") ==
                            context.getString("gameInstanceId"),
                    )
                }
            } else {
                // A settlement is rejected if no context has been confirmed.
                require(!settled)
            }
            return DdzBusinessView(
                available = true,
                confirmed = confirmed,
                settled = settled,
                canConfirm = business.flag("canConfirmBusiness"),
                canSettle = business.flag("canConfirmSettlement"),
                summary = business.getString("summary"),
                settlement = business.getString("settlementSummary"),
                report = business.getString("reportText"),
                roomId = identityRoom,
                identityByNickname = nicknameIdentity,
                generatedIdentity = generated,
            )
        }

        /**
         * A missing key makes get throw JSONException. A non-Boolean value, such as the text
         * "true", is rejected.
         */
        private fun JSONObject.flag(key: String) =
            get(key) as? Boolean ?: error("Invalid business flag")
    }
}
