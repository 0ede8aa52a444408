package com.dormelin.android

import android.content.Context
import org.json.JSONArray

/** Stores the opened platforms in shared preferences, one JSON array per
 *  base URL. An unreadable entry reads as no entry. */
class PrefsOpenPlatformCache(context: Context) : OpenPlatformCache {

    private val prefs = context.getSharedPreferences("client_config", Context.MODE_PRIVATE)

    /**
     * The base URL is appended to a fixed prefix, so each base URL gets its own entry.
     */
    private fun key(base: String) = "$KEY$base"

    override fun read(base: String): Set<String>? {
        val raw = prefs.getString(key(base), null) ?: return null
        // Any parse failure reads as null, the same as no entry, so callers treat a corrupt entry
        // as uncached.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (e: Throwable) {
            null
        }
    }

    override fun write(base: String, keys: Set<String>) {
        // Sorting makes the same set always write the same string.
        prefs.edit().putString(key(base), JSONArray(keys.sorted()).toString()).apply()
    }

    /** Wipe this base URL's cached platforms. */
    fun clear(base: String) {
        prefs.edit().remove(key(base)).apply()
    }

    private companion object {
        const val KEY = "open_platforms|"
    }
}
