/*
 * Turns a server close reason into the message shown to the user. Known codes get fixed wording.
 * Text with non-ASCII characters is shown as it stands. Anything else gets the generic message
 * with the cleaned reason appended.
 */
package com.dormelin.android

// 关闭原因不是可信文本：服务端透传的 error.message 可以含控制字符 / 超长 / 换行伪造。
// 先净化（剔除控制字符、trim）+ 截 120；含非 ASCII 字符的按原文展示。
// 已知 code 经 matchEntire 严格全串锚定识别，命中则用固定中文映射；带恶意前缀的句子识别不出，
// 落入通用文案并附上净化后的原因。
object DdzCloseReason {
  /**
   * Account mode names the game service and its permissions. Otherwise the message names the dev
   * service and its pairing code.
   */
  fun generic(account: Boolean): String =
    if (account) "斗地主服务拒绝连接，请核对权限与服务版本"
    else "开发服务拒绝连接，请核对配对码与服务版本"

  fun rejected(
    reason: String, account: Boolean,
    tableDeclared: Boolean = false, fixedApp: String? = null
  ): String {
    val text = reason
      .filterNot { it.isISOControl() }
      .trim().take(120)
    if (text.isEmpty()) return generic(account)
    // One character above 0x7E is enough to return the whole cleaned text as it stands, so no
    // pattern below is tried.
    if (text.any { it.code > 0x7E }) return text
    // The two autoRecognize patterns are checked before outOfScope. All of them must match the
    // entire cleaned string.
    autoScene.matchEntire(text)?.let { match ->
      return "云端自动识别暂不支持${DdzTable.sceneLabel(match.groupValues[1])}；请把场景改回大厅或「不指定」后重试"
    }
    autoMode.matchEntire(text)?.let { match ->
      return "云端自动识别暂不支持${DdzTable.modeLabel(match.groupValues[1])}玩法；请把玩法改回经典或「不指定」后重试"
    }
    // For example, "gameApp jj has no gameMode x" shows the label "JJ 斗地主" followed by
    // modeLabel("x").
    outOfScope.matchEntire(text)?.let { match ->
      return "${DdzGameApp.label(match.groupValues[1])}没有${labelFor(match.groupValues[2], match.groupValues[3])}；请改回「不指定」后重试"
    }
    return when {
      needsVideo.matches(text) -> "选择场景或玩法需要开启画面上传"
      unknownValue.matches(text) -> "服务端不认识所选场景或玩法，请核对服务版本，或改回「不指定」后重试"
      // This matches only the exact string. A declared table takes priority over fixedApp, and the
      // generic text is used when neither applies.
      text == "unsupported manual handshake" -> when {
        tableDeclared -> "服务端版本不支持选择场景或玩法；请把场景和玩法改回「不指定」后重试"
        fixedApp != null -> "服务端版本过旧，不支持 ${DdzGameApp.label(fixedApp)}画面识别；请升级斗地主服务后重试"
        else -> generic(account)
      }
      text == "invalid manual message" -> "服务拒绝了本机发送的消息，已断开；请核对 App 与服务版本"
      else -> "${generic(account)}（服务端原因：$text）"
    }
  }

  /**
   * Any field other than gameScene is labelled as a mode. The outOfScope pattern only captures
   * those two names.
   */
  private fun labelFor(field: String, value: String): String =
    if (field == "gameScene") DdzTable.sceneLabel(value) else DdzTable.modeLabel(value)
  private val autoScene = Regex("""autoRecognize unsupported for gameScene (\S+)""")
  private val autoMode = Regex("""autoRecognize unsupported for gameMode (\S+)""")
  private val needsVideo = Regex("""(gameScene|gameMode) requires video""")
  private val unknownValue = Regex("""unsupported (gameScene|gameMode); expected .*""")
  private val outOfScope = Regex("""gameApp (\S+) has no (gameScene|gameMode) (\S+)""")
}
