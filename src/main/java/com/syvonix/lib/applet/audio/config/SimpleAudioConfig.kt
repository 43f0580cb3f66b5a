/*
 * Builds a mono 44100 Hz audio encoder config, taking the bitrate from the optional JSON and
 * fitting it to the codec's supported range.
 */
package com.syvonix.lib.applet.audio.config

import android.media.MediaCodecInfo
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class SimpleAudioConfig(private val configJson: JSONObject?) : AudioConfigs.AudioConfigurator {
    override fun configure(capabilities: MediaCodecInfo.AudioCapabilities): AudioConfig {
        // A null JSON, a missing "data" object or a missing "audioBitrate" field all fall back to
        // 64000.
        val bitrate = configJson?.optJSONObject("data")?.optInt("audioBitrate", 64000) ?: 64000
        val bitrateRange = capabilities.bitrateRange
        // The bitrate is clamped, so with a range of [8000, 48000] a bitrate of 64000 becomes
        // 48000.
        val clampBitrate = bitrateRange.clamp(bitrate)
        FLog.d(
            "SimpleAudioConfig",
            "onConfig:bitrateRange:$bitrateRange,bitrate:$clampBitrate"
        )
        return AudioConfig(
            channelCount = 1,
            sampleRate = 44100,
            sampleSize = 1,
            bitrate = clampBitrate
        )
    }
}
