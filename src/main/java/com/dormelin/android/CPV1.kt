package com.dormelin.android

import java.nio.ByteBuffer
import java.nio.ByteOrder

// CPV1 uplink packet: 36-byte big-endian header followed by the payload; starts with the magic "CPV1".
object CPV1 {
    const val HEADER_SIZE = 36
    const val MAX_PAYLOAD = 8 * 1024 * 1024

    /** Wrap one encoded frame into a CPV1 binary packet. */
    fun videoPacket(seq: Long, frame: EncodedFrame): ByteArray {
        // The payload must be 1 byte to 8 MiB so its length fits the Int size field.
        require(frame.payload.isNotEmpty() && frame.payload.size <= MAX_PAYLOAD)
        // Header width/height are u16.
        require(frame.width in 1..65535 && frame.height in 1..65535)
        // The field widths 4+1+1+2+4+8+8+2+2+4 add up to HEADER_SIZE. Widths above 32767 become
        // negative shorts but keep the same u16 bits.
        return ByteBuffer.allocate(HEADER_SIZE + frame.payload.size)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(0x43505631)                                                  // magic "CPV1"
            .put(1)                                                              // version
            .put(((if (frame.keyframe) 1 else 0) or (if (frame.parameterSets) 2 else 0)).toByte()) // flags: bit 0 keyframe, bit 1 parameter sets present
            .putShort(0)                                                         // reserved
            .putInt(seq.toInt())         // sequence (wraps)
            .putLong(frame.ptsMs)        // presentation ms
            .putLong(frame.wallMs)       // wall-clock ms
            .putShort(frame.width.toShort())
            .putShort(frame.height.toShort())
            .putInt(frame.payload.size)
            .put(frame.payload)
            .array()
    }
}
