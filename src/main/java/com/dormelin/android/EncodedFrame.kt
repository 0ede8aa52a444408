package com.dormelin.android

/**
 * 一帧编码产物。
 *
 *  - [ptsMs] 呈现时间戳（毫秒）
 *  - [wallMs] 墙钟时间（毫秒）
 *  - [width]/[height] 帧尺寸
 *  - [payload] 编码后的字节
 *  - [keyframe] 是否关键帧
 *  - [parameterSets] payload 是否为参数集
 */
data class EncodedFrame(
    val ptsMs: Long,
    val wallMs: Long,
    val width: Int,
    val height: Int,
    val payload: ByteArray,
    val keyframe: Boolean,
    val parameterSets: Boolean,
)
