/*
 * Chooses between newer and older Android APIs by SDK level for starting a foreground service,
 * classifying codecs, choosing the capture path and measuring the screen. Each function checks
 * Build.VERSION.SDK_INT on its own and keeps no shared state.
 */
package com.dormelin.android

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.media.MediaCodecInfo
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

object ApiCompat {
    fun startMediaProjectionForeground(service: Service, id: Int, notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 on, the foreground start declares the media projection service type.
            service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            @Suppress("DEPRECATION")
            service.startForeground(id, notification)
        }
    }

    @Suppress("DEPRECATION")
    fun isSoftwareOnly(info: MediaCodecInfo): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isSoftwareOnly
        else info.name.startsWith("OMX.google.") || info.name.startsWith("c2.android.")

    /** Below API 29 only direct capture is used. */
    fun capturePath(requested: CapturePath): CapturePath =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) CapturePath.DIRECT else requested

    /** The whole screen in pixels, as both capture services size their encoder. */
    fun screenSize(context: Context): Pair<Int, Int> {
        val manager = context.getSystemService(WindowManager::class.java)
        return if (Build.VERSION.SDK_INT >= 30) {
            // Maximum window metrics cover the whole display, including system bars, not just the
            // app's current window.
            val bounds = manager.maximumWindowMetrics.bounds
            bounds.width() to bounds.height()
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            manager.defaultDisplay.getRealMetrics(metrics)
            metrics.widthPixels to metrics.heightPixels
        }
    }
}
