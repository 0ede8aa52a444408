package com.dormelin.android

import org.json.JSONObject

/** The settings object of the stream hello; later `settings` messages carry the same keys. */
object ClientSettingsWire {
    const val ADVICE_MODEL = "advice_model"

    fun hello(
        platform: String,
        squidManual: SquidManualSettings,
        adviceModel: AdviceModel,
        aaSquid: AaSquidSettings,
    ): JSONObject {
        val json = JSONObject().put(ADVICE_MODEL, adviceModel.key)
        squidManual.putWireFields(json, platform)
        if (platform == "aa") aaSquid.putWireFields(json)
        return json
    }
}
