/*
 * Builds the identity shown for this machine from a server data object; unlike the stricter device
 * parsing, a missing gas or expires gives 0 instead of a failure.
 */
package com.dormelin.android

import org.json.JSONObject

/** 本机在服务端的身份显示信息。 */
data class AccountInfo(
    val userID: String,
    val uid: String,
    val email: String,
    val gas: Int,
    val expires: Long,
) {
    /** 显示名：邮箱 → uid → 用户码，取第一个非空的。 */
    val displayName: String get() = email.ifEmpty { uid.ifEmpty { userID } }

    companion object {
        /** 从服务端返回的 data 解析；`gas`、`expires` 缺失时为 0。 */
        fun parse(d: JSONObject): AccountInfo = AccountInfo(
            userID = d.text("user_id"),
            uid = d.text("uid"),
            email = d.text("email"),
            gas = d.optInt("gas", 0),
            expires = d.optLong("expires", 0),
        )
    }
}
