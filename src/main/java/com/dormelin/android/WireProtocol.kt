package com.dormelin.android

import org.json.JSONObject

// Reads a string value, giving "" for missing keys and JSON null instead of the text "null".
fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key, "")
