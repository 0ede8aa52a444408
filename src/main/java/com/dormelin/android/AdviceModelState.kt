package com.dormelin.android

import org.json.JSONObject

/** User selection plus the active model. */
data class AdviceModelState(
    val selected: AdviceModel,
    val active: AdviceModel,
) {
    /** The selection differs from the active model. */
    val pending: Boolean get() = selected != active

    companion object {
        fun parse(json: JSONObject): AdviceModelState? {
            // Both fields are required: a missing or unknown key rejects the whole state instead
            // of falling back to DEFAULT.
            val selected = AdviceModel.parse(json.text("selected")) ?: return null
            val active = AdviceModel.parse(json.text("active")) ?: return null
            return AdviceModelState(selected, active)
        }
    }
}
