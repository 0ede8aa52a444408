/*
 * Splits H.264 data into NAL units, accepting Annex B start codes or 4-byte big-endian AVCC length
 * prefixes, and joins units back with 4-byte start codes. AccessUnits keeps the latest SPS and PPS
 * across calls and turns each chunk holding a slice into an EncodedFrame, putting the cached
 * parameter sets in front of keyframes.
 */
package com.dormelin.android

import java.nio.ByteBuffer
import java.nio.ByteOrder

object H264 {
    private val start = byteArrayOf(0, 0, 0, 1)

    /**
     * Returns the start-code length at index: 3 for 00 00 01, 4 for 00 00 00 01, and 0 otherwise
     * or when fewer than three bytes remain.
     */
    private fun unitsPrefix(bytes: ByteArray, index: Int): Int {
        if (index + 2 >= bytes.size || bytes[index].toInt() != 0 || bytes[index + 1].toInt() != 0) {
            return 0
        }
        if (bytes[index + 2].toInt() == 1) {
            return 3
        }
        if (index + 3 < bytes.size && bytes[index + 2].toInt() == 0 && bytes[index + 3].toInt() == 1) {
            return 4
        }
        return 0
    }

    fun units(bytes: ByteArray): List<ByteArray> {
        if (bytes.isEmpty()) {
            throw IllegalArgumentException("空 H.264 数据")
        }
        val result = mutableListOf<ByteArray>()
        if (unitsPrefix(bytes, 0) > 0) {
            var current = unitsPrefix(bytes, 0)
            var index = current
            while (index < bytes.size) {
                val prefix = unitsPrefix(bytes, index)
                if (prefix > 0) {
                    // Two adjacent start codes would give an empty unit, so they are rejected, and
                    // a start code at the very end fails the check after the loop.
                    require(index > current) { "空 NAL" }
                    result += bytes.copyOfRange(current, index)
                    current = index + prefix
                    index = current
                } else {
                    index += 1
                }
            }
            require(current < bytes.size) { "截断 NAL" }
            result += bytes.copyOfRange(current, bytes.size)
        } else {
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
            while (buffer.hasRemaining()) {
                require(buffer.remaining() >= 4) { "截断 AVCC 长度" }
                val length = buffer.int
                require(length > 0 && length <= buffer.remaining()) { "无效 AVCC 长度" }
                result += ByteArray(length).also(buffer::get)
            }
        }
        result.forEach { nal ->
            val type = nal[0].toInt() and 0x1f
            require(type in 1..23) { "无效 NAL 类型" }
        }
        return result
    }

    fun type(unit: ByteArray): Int = unit[0].toInt() and 0x1f

    fun annexB(units: List<ByteArray>): ByteArray = units.fold(byteArrayOf()) { acc, unit ->
        acc + start + unit
    }

    class AccessUnits {
        private var sps: ByteArray? = null
        private var pps: ByteArray? = null

        fun configure(data: ByteArray) {
            remember(H264.units(data))
        }

        private fun remember(nals: List<ByteArray>) {
            for (nal in nals) {
                when (H264.type(nal)) {
                    7 -> sps = nal
                    8 -> pps = nal
                }
            }
        }

        fun frame(
            data: ByteArray,
            pts: Long,
            wall: Long,
            width: Int,
            height: Int,
        ): EncodedFrame? {
            var nals = H264.units(data)
            remember(nals)
            // A chunk with no slice (types 1 to 5), such as one holding only parameter sets,
            // returns null once its SPS/PPS are cached.
            if (nals.none { H264.type(it) in 1..5 }) return null
            val keyframe = nals.any { H264.type(it) == 5 }
            if (keyframe) {
                val (cachedSps, cachedPps) = sps to pps
                if (cachedSps == null || cachedPps == null) return null
                // remember has already run on this chunk, so the in-band SPS/PPS are dropped and
                // the cached pair goes first. Without a cached pair the keyframe is dropped.
                nals = listOf(cachedSps, cachedPps) + nals.filterNot { H264.type(it) in 7..8 }
            }
            val encoded = H264.annexB(nals)
            val init = nals.any { H264.type(it) == 7 } && nals.any { H264.type(it) == 8 }
            return EncodedFrame(
                pts, wall, width, height, encoded,
                keyframe, init,
            )
        }
    }
}
