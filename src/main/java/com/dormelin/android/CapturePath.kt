/*
 * Names two frame-to-encoder routes, each with a stored key and a display label; parse matches
 * keys exactly, including case.
 */
package com.dormelin.android

/**
 * 采集管线路径——决定"拿帧→编码"这段接缝走哪条路。
 *
 * - [DIRECT]：直接灌入编码器。
 * - [IMAGE_READER]：经图像中转（ImageReader）后再喂编码器。
 *
 * [Companion.parse] 遇到未知或空的键时回落 [DIRECT]。
 */
enum class CapturePath(val key: String, val label: String) {
    DIRECT("direct", "编码器直连"),
    IMAGE_READER("imageReader", "图像中转");

    companion object {
        fun parse(key: String?): CapturePath = entries.firstOrNull { it.key == key } ?: DIRECT
    }
}
