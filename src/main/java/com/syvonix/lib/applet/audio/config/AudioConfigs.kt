package com.syvonix.lib.applet.audio.config

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import com.syvonix.lib.applet.camera.recorder.Muxer
import com.syvonix.lib.applet.camera.recorder.MuxerTrack
import com.syvonix.lib.applet.camera.recorder.SyncLock
import com.syvonix.lib.applet.camera.recorder.findEncoder
import com.syvonix.lib.applet.modules.log.FLog
import java.nio.ByteOrder
import threading.WorkerThread

/**
 * The recording's audio track: the microphone (AudioRecord, PCM of the configured sample size)
 * encoded to AAC by the device's encoder (MediaCodec) into the recorder's muxer, on its own thread.
 * Stopping hands the stop callback the time of the last sample written, in microseconds (0 when
 * none was).
 */
class AudioConfigs internal constructor(private val syncLock: SyncLock) {

    /** Picks the channels, sample rate, sample size and bit rate from what the AAC encoder supports. */
    interface AudioConfigurator {
        fun configure(capabilities: MediaCodecInfo.AudioCapabilities): AudioConfig
    }

    private var codec: MediaCodec? = null
    private var config: AudioConfig? = null
    private var running = false
    private var finished = false
    private var stopCallback: ((Long) -> Unit)? = null

    @Volatile
    private var stopping = false

    /** Finds the encoder and configures it as the configurator chooses; throws when the device has none. */
    fun setConfigurator(configurator: AudioConfigurator) {
        val info = findEncoder(MIME) ?: throw IllegalStateException("no $MIME encoder")
        val config = configurator.configure(info.getCapabilitiesForType(MIME).audioCapabilities)
        val format = MediaFormat.createAudioFormat(MIME, config.sampleRate, config.channelCount).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate)
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        }
        codec = MediaCodec.createByCodecName(info.name).apply {
            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        }
        this.config = config
    }

    internal fun start(muxer: Muxer) {
        val codec = codec ?: throw IllegalStateException("no configurator set")
        val config = config!!
        val encoding = if (config.sampleSize == 1) AudioFormat.ENCODING_PCM_8BIT else AudioFormat.ENCODING_PCM_16BIT
        val channels = if (config.channelCount == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
        val bufferSize = maxOf(AudioRecord.getMinBufferSize(config.sampleRate, channels, encoding), 4096)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate, channels, encoding, bufferSize)
        codec.start()
        running = true
        WorkerThread { encode(codec, record, MuxerTrack(muxer, syncLock, codec), config) }.start()
    }

    /**
     * Ends the track; [callback] gets the time of its last sample once the codec is drained (at once
     * when the track never started).
     */
    fun setStopCallback(callback: (Long) -> Unit) {
        stopping = true
        val now = synchronized(this) {
            stopCallback = callback
            if (running) false else {
                finished = true
                true
            }
        }
        if (now) {
            codec?.release()
            codec = null
            syncLock.cancel()
            callback(0L)
        }
    }

    private fun encode(codec: MediaCodec, record: AudioRecord, track: MuxerTrack, config: AudioConfig) {
        // The codec takes 16-bit PCM: 8-bit samples are widened as they are read.
        val bytesPerFrame = 2 * config.channelCount
        val pcm = ByteArray(4096)
        var frames = 0L
        try {
            record.startRecording()
            var end = false
            while (!end) {
                val index = codec.dequeueInputBuffer(MuxerTrack.TIMEOUT_US)
                if (index >= 0) {
                    end = stopping
                    val input = codec.getInputBuffer(index)!!
                    input.clear()
                    input.order(ByteOrder.LITTLE_ENDIAN)
                    val room = minOf(pcm.size, if (config.sampleSize == 1) input.remaining() / 2 else input.remaining())
                    val read = if (end) 0 else maxOf(record.read(pcm, 0, room), 0)
                    if (config.sampleSize == 1) {
                        for (i in 0 until read) {
                            input.putShort((((pcm[i].toInt() and 0xff) - 128) shl 8).toShort())
                        }
                    } else {
                        input.put(pcm, 0, read)
                    }
                    val timeUs = frames * 1_000_000L / config.sampleRate
                    frames += input.position() / bytesPerFrame
                    val flags = if (end) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                    codec.queueInputBuffer(index, 0, input.position(), timeUs, flags)
                }
                track.drain(end)
            }
        } catch (e: Exception) {
            FLog.e(TAG, "audio encoding failed", e)
        } finally {
            try {
                record.stop()
            } catch (e: IllegalStateException) {
                // never started
            }
            record.release()
            codec.stop()
            codec.release()
            syncLock.cancel()
            val callback = synchronized(this) {
                running = false
                finished = true
                stopCallback
            }
            callback?.invoke(track.lastTimeUs)
        }
    }

    private companion object {
        const val TAG = "AudioConfigs"
        const val MIME = MediaFormat.MIMETYPE_AUDIO_AAC
    }
}
