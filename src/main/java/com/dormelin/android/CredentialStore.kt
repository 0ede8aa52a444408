package com.dormelin.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Credential records in private shared preferences, one JSON object per slot. */
class CredentialStore(context: Context) : CredentialStorage {
    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    override fun load(slot: String): Credentials? {
        val json = JSONObject(prefs.getString(slot, null) ?: return null)
        val platforms = json.getJSONArray("platforms")
        return Credentials(
            token = json.getString("token"),
            account = json.getString("account"),
            platforms = (0 until platforms.length()).map { platforms.getString(it) }.toSet(),
            boundMachineID = json.text("bound_machine_id").ifEmpty { null },
            expiry = if (json.isNull("expiry")) null else json.getLong("expiry"),
        )
    }

    override fun write(changes: Map<String, Credentials?>) {
        val editor = prefs.edit()
        changes.forEach { (slot, value) ->
            if (value == null) editor.remove(slot) else editor.putString(slot, JSONObject()
                .put("token", value.token).put("account", value.account)
                .put("platforms", JSONArray(value.platforms.sorted()))
                .put("bound_machine_id", value.boundMachineID ?: JSONObject.NULL)
                .put("expiry", value.expiry ?: JSONObject.NULL).toString())
        }
        // commit() so the whole map lands together, or the caller learns it did not.
        check(editor.commit()) { "无法保存账号资料" }
    }

    fun save(slot: String, credentials: Credentials) = write(mapOf(slot to credentials))

    fun clear(slot: String) = write(mapOf(slot to null))
}
