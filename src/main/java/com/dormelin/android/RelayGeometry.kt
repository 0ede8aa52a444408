/*
 * Fits a source frame inside a target size and packs strided 4-byte pixel rows into a tight array.
 * fit keeps the aspect ratio and centres the result, and packRows reads rows without moving the
 * caller's buffer.
 */
package com.dormelin.android

import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.roundToInt

object RelayGeometry {
    fun fit(sourceWidth: Int, sourceHeight: Int, targetWidth: Int, targetHeight: Int): RelayRect {
        require(sourceWidth > 0 && sourceHeight > 0 && targetWidth > 0 && targetHeight > 0)
        // The smaller ratio wins: 1920x1080 into 1280x1024 gives 0.667, so the result is 1280x720
        // centred at top 152.
        val scale = minOf(
            targetWidth.toDouble() / sourceWidth,
            targetHeight.toDouble() / sourceHeight,
        )
        val width = (sourceWidth * scale).roundToInt().coerceIn(1, targetWidth)
        val height = (sourceHeight * scale).roundToInt().coerceIn(1, targetHeight)
        // When both axes are within one pixel of the target, the rounding noise is ignored and the
        // whole target is used.
        if (abs(width - targetWidth) <= 1 && abs(height - targetHeight) <= 1) {
            return RelayRect(0, 0, targetWidth, targetHeight)
        }
        val left = (targetWidth - width) / 2
        val top = (targetHeight - height) / 2
        return RelayRect(left, top, left + width, top + height)
    }

    /** Copies rows of 4-byte pixels into [target], removing any stride padding. */
    fun packRows(
        source: ByteBuffer,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
        target: ByteArray,
    ) {
        require(width > 0 && height > 0 && pixelStride >= 4 && rowStride >= width * pixelStride)
        require(target.size >= width * height * 4)

        val buffer = source.duplicate()
        // The last pixel needs only its 4 bytes, so a final row without full stride padding still
        // reads; width 3 with stride 8 gives 20.
        val rowLength = (width - 1) * pixelStride + 4
        val row = ByteArray(rowLength)
        for (y in 0 until height) {
            buffer.position(y * rowStride)
            buffer.get(row, 0, rowLength)
            val outputRow = y * width * 4
            if (pixelStride == 4) {
                System.arraycopy(row, 0, target, outputRow, width * 4)
            } else {
                for (x in 0 until width) {
                    System.arraycopy(row, x * pixelStride, target, outputRow + x * 4, 4)
                }
            }
        }
    }
}
