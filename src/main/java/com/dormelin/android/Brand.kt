/*
 * Fixed brand values used for status-bar notifications, resolved once when the object is first
 * initialized.
 */
package com.dormelin.android

import androidx.annotation.DrawableRes

// 品牌相关的固定配置（SL）。
object Brand {
    val isSl: Boolean = true

    // 状态栏通知小图标。
    @DrawableRes val notificationIcon: Int = R.drawable.ic_notify_sl

    // 状态栏通知强调色。
    val notificationColor: Int = Theme.SL.accent
}
