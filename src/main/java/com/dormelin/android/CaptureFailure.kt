package com.dormelin.android

import android.util.Log

/** The one failure line of the capture path, to logcat and the diagnostic log. */
fun captureFailure(stage: String, codec: String, error: Exception) {
    val line = "stage=$stage codec=$codec exception=${error.javaClass.simpleName} message=${error.message ?: ""}"
    runCatching { Log.e("CloudCapture", line) }
    DiagLog.log("capture", "失败 $line")
}
