/*
 * Checks a JSON video-status object and builds an immutable view from it. parse throws on any
 * malformed field: require throws IllegalArgumentException, error throws IllegalStateException,
 * and the JSONObject getters throw JSONException. An observation is accepted only while status is
 * capturing. Its token must also match the caller's round id and revision, so a result from
 * another round or revision fails.
 */
package com.dormelin.android

import org.json.JSONObject

data class DdzVideoView(
  val available: Boolean = false,
  val status: String = "idle",
  val text: String = "",
  val observation: DdzObservation? = null,
  val needKeyframe: Boolean = false,
) {
  companion object {
    /**
     * Only Int or Long values pass, so a JSON number such as 3.0 or a numeric string throws
     * instead of being truncated.
     */
    private fun integer(data: JSONObject, key: String): Long {
      val value = data.get(key)
      require(value is Int || value is Long)
      return (value as Number).toLong()
    }

    fun parse(data: JSONObject, roundId: String, revision: Long): DdzVideoView {
      val status = data.getString("status")
      require(status in listOf("idle", "capturing", "error"))

      // The flag must be a real JSON boolean, so a string such as "true" fails, and a missing key
      // throws too.
      val key = data["needKeyframe"] as? Boolean ?: error("Invalid keyframe flag")
      val obj = data.optJSONObject("observation")
      val observation = if (obj != null) {
        require(status == "capturing")
        val token = obj.getJSONObject("token")
        require(token.getString("roundId") == roundId)
        require(integer(token, "revision") == revision)
        val id = obj.getString("id")
        require(Regex("[0-9a-f-]{36}").matches(id))
        val recording = obj.getString("recordingId")
        // The observation's recordingId must equal the top-level recordingId.
        require(recording == data.getString("recordingId"))
        require(Regex("[0-9a-f-]{36}").matches(recording))
        val texts = obj.getJSONObject("texts")
        val usable = obj.getJSONObject("usable")
        // Each of these five regions must appear in both texts and usable, and a region marked
        // unusable must carry an empty string.
        val names = listOf("bottom", "hand", "left_play", "right_play", "self_play")
        val read = LinkedHashMap<String, String>()
        for (name in names) {
          val text = texts.getString(name)
          require(text.length <= 100)
          val ok = usable[name] as? Boolean ?: error("Invalid observation flag")
          if (!ok) require(text.isEmpty())
          read[name] = text
        }
        val sha = obj.getJSONObject("model").getString("sha256")
        require(Regex("[0-9a-f]{64}").matches(sha))
        val pts = integer(obj, "ptsMs")
        DdzObservation(id, read, recording, pts)
      } else {
        null
      }
      return DdzVideoView(
        true,
        status,
        data.getString("text"),
        observation,
        key,
      )
    }
  }
}
