/*
 * Holds capture and bitrate-adaptation settings with their defaults. parse builds an instance from
 * JSON: it requires fps and bitrate_kbps, reads the rest optionally and clamps every field into a
 * fixed range, so out-of-range input is narrowed rather than rejected.
 */
package com.dormelin.android

import org.json.JSONException
import org.json.JSONObject

data class CaptureSettings(
    val fps: Int = 8,
    val bitrateKbps: Int = 4000,
    val keyframeInterval: Int = 16,
    // 短爆提码百分比：提码 = 基码 × percent/100（不超过 maxBitrate）；≤100 即关闭。parse 钳在 100..500。
    val burstBoostPercent: Int = 300,
    val burstBoostMs: Long = 2000,
    // 1s 滚动上行字节折合码率超过基码 × burstTriggerPercent/100 时触发 burst；parse 钳在 50..1000。
    val burstTriggerPercent: Int = 125,
    // 饥饿关键帧阈：关键帧大小低于近期关键帧中位数 × percent/100 时提码并请求关键帧；0 禁用。
    val starvedKeyPercent: Int = 15,
    // burst 再触发的静默间隔（ms）；parse 钳在 0..60000。
    val burstQuietMs: Long = 10_000,
    // headroom 参考的目标码率（kbps）；0 表示不设，参考回落到 bitrateKbps。
    val targetKbps: Int = 2500,
    // 码率下限（kbps）；parse 钳在 500..12000。
    val minBitrateKbps: Int = 1500,
    // 码率统计窗口（ms）；parse 钳在 2000..60000。
    val rateWindowMs: Long = 10_000,
) {

    companion object {
        /**
         * getInt throws JSONException when a required key is missing or not numeric, while optInt
         * and optLong fall back to the given default instead.
         */
        @Throws(JSONException::class)
        fun parse(json: JSONObject): CaptureSettings {
            // fps is read first because the keyframe_interval default is derived from it: fps 12
            // gives 24 when the key is absent.
            val fps = json.getInt("fps").coerceIn(1, 30)
            // This default instance supplies the fallback for each optional key, except
            // keyframeInterval, which uses fps × 2 instead of the constructor default of 16.
            val d = CaptureSettings()
            return CaptureSettings(
                fps = fps,
                bitrateKbps = json.getInt("bitrate_kbps").coerceIn(500, 12_000),
                keyframeInterval = json.optInt("keyframe_interval", fps * 2).coerceIn(1, 600),
                burstBoostPercent = json.optInt("burst_boost_percent", d.burstBoostPercent).coerceIn(100, 500),
                burstBoostMs = json.optLong("burst_boost_ms", d.burstBoostMs).coerceIn(250, 10_000),
                burstTriggerPercent = json.optInt("burst_trigger_percent", d.burstTriggerPercent).coerceIn(50, 1000),
                starvedKeyPercent = json.optInt("starved_key_percent", d.starvedKeyPercent).coerceIn(0, 100),
                burstQuietMs = json.optLong("burst_quiet_ms", d.burstQuietMs).coerceIn(0, 60_000),
                targetKbps = json.optInt("target_kbps", d.targetKbps).coerceIn(0, 12_000),
                minBitrateKbps = json.optInt("min_bitrate_kbps", d.minBitrateKbps).coerceIn(500, 12_000),
                rateWindowMs = json.optLong("rate_window_ms", d.rateWindowMs).coerceIn(2_000, 60_000),
            )
        }
    }

    /**
     * headroom 参考码率（bps）：targetKbps > 0 时取 min(targetKbps, bitrateKbps)，否则取 bitrateKbps。
     */
    val headroomReferenceBitrate: Int
        get() {
            // For example, target 2500 with bitrate 4000 gives 2,500,000, and target 0 gives
            // 4,000,000.
            val effective = if (targetKbps > 0) minOf(targetKbps, bitrateKbps) else bitrateKbps
            return effective * 1000
        }
}
