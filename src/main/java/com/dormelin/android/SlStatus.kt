package com.dormelin.android

/**
 * Pure mapping from client state to the status text shown in the UI.
 */
object SlStatus {
    /** Screen-capture status. Reflects the capture lifecycle only. */
    fun capture(s: ClientSnapshot, requesting: Boolean): StatusText = when {
        s.stopping -> StatusText("停止中", Tone.PROGRESS)
        s.running -> StatusText("录屏中", Tone.SUCCESS, R.drawable.ic_sl_dot)
        requesting -> StatusText("等待授权", Tone.PROGRESS)
        else -> StatusText("未录屏", Tone.NEUTRAL, R.drawable.ic_sl_info)
    }

    /**
     * Connection status while capture is running. Null when capture is not running or is stopping.
     */
    fun connection(s: ClientSnapshot): StatusText? = when {
        !s.running || s.stopping -> null
        s.failed -> StatusText("连接失败", Tone.ERROR)
        s.streaming -> StatusText("正在识别", Tone.SUCCESS)
        s.connection == "断开重连" -> StatusText("网络恢复中", Tone.WARNING, R.drawable.ic_sl_refresh)
        else -> StatusText("连接中", Tone.PROGRESS)
    }

    /** Overlay permission status. */
    fun overlay(granted: Boolean): StatusText = if (granted)
        StatusText("悬浮窗已授权", Tone.SUCCESS)
    else StatusText("缺悬浮窗权限", Tone.WARNING)

    /** Start-button face: live lifecycle only. */
    fun startTitle(s: ClientSnapshot, pending: Boolean): String = when {
        s.stopping -> "正在停止…"
        s.running -> "停止录屏"
        pending -> "处理中…"
        else -> "开始录屏"
    }

    /**
     * Login message for the notice banner. Null when the message is empty or the default hint.
     * Categories: success, session expiry (warning), neutral, and other failures (error).
     */
    fun loginNotice(message: String, defaultMessage: String): StatusText? = when {
        message.isEmpty() || message == defaultMessage -> null
        message.startsWith("验证码已发送") || message == "登录成功" -> StatusText(message, Tone.SUCCESS)
        message.startsWith("登录") && (message.contains("过期") || message.contains("到期")) ->
            StatusText(message, Tone.WARNING)
        message == "已退出登录" -> StatusText(message, Tone.NEUTRAL)
        else -> StatusText(message, Tone.ERROR)
    }

    /** Log report status. Null when the message is empty. */
    fun logReport(message: String, busy: Boolean, ok: Boolean): StatusText? = when {
        message.isEmpty() -> null
        busy -> StatusText(message, Tone.PROGRESS)
        ok -> StatusText(message, Tone.SUCCESS)
        else -> StatusText(message, Tone.ERROR)
    }

    /** Profile-card annotation while refreshing or after a failed refresh. */
    fun profile(loading: Boolean, failed: Boolean): StatusText? = when {
        loading -> StatusText("正在刷新算力与有效期…", Tone.PROGRESS)
        failed -> StatusText("刷新失败，显示的是上次读到的数据", Tone.WARNING)
        else -> null
    }
}
