/*
 * Builds a room identity from JSON and rejects fields that do not fit a match room or a friend
 * room. canContinue then reports whether more hands remain.
 */
package com.dormelin.android

import org.json.JSONObject

data class DdzGeneratedIdentity(
  val nickname: String,
  val roomHash: String,
  val roomMode: String,
  val roundCount: Int,
  val handNumber: Int,
  val coreRoundId: String,
  val completed: Boolean
) {
  /**
   * For example, a completed friend room with 9 rounds at hand 3 can continue. A completed match
   * room never can.
   */
  val canContinue get() = !completed || (roomMode == "friend" && handNumber < roundCount)

  companion object {
    fun parse(data: JSONObject): DdzGeneratedIdentity {
      val nickname = data.getString("nickname")
      val roomHash = data.getString("roomHash")
      val roomMode = data.getString("roomMode")
      val coreRoundId = data.getString("coreRoundId")
      // The safe cast turns a number stored as another type, such as a Double, into an error
      // rather than converting it.
      val roundCount = data.get("roundCount") as? Int
        ?: error("Invalid room count")
      val handNumber = data.get("handNumber") as? Int
        ?: error("Invalid hand number")
      val completed = data.get("completed") as? Boolean
        ?: error("Invalid room completion")
      require(nickname.isNotBlank() && roomHash.isNotBlank() && coreRoundId.isNotBlank())
      require(roomMode in listOf("match", "friend") && roundCount in listOf(1, 9, 18, 27))
      require(if (roomMode == "match") roundCount == 1 && handNumber == 0
      else handNumber in 1..roundCount)
      return DdzGeneratedIdentity(
        nickname, roomHash, roomMode, roundCount, handNumber, coreRoundId, completed)
    }
  }
}
