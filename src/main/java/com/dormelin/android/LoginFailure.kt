package com.dormelin.android

/** 登录/网络失败（携带错误码与展示文案）。*/
class LoginFailure(val code: Int, message: String) : Exception(message)
