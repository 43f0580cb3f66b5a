package com.syvonix.lib.applet.camera.recorder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File

/**
 * The recording's MP4 file: Android's MediaMuxer, written by the audio and the video encoder.
 */
internal class Muxer(private val file: File) {

    private val muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

    fun getFile(): File = file

    fun addTrack(format: MediaFormat): Int = muxer.addTrack(format)

    fun start() = muxer.start()

    @Synchronized
    fun writeSampleData(track: Int, data: java.nio.ByteBuffer, info: MediaCodec.BufferInfo) =
        muxer.writeSampleData(track, data, info)

    /** Throws when the muxer never started (no sample was written). */
    @Synchronized
    fun stop() = muxer.stop()

    fun release() = muxer.release()
}

/** The device's first encoder for [mime], or null when it has none. */
internal fun findEncoder(mime: String): MediaCodecInfo? =
    MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { info ->
        info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
    }

/**
 * One encoder's output into the muxer: its track is added (through the lock) when the codec tells
 * its format, then each encoded sample is written. [lastTimeUs] is the time of the last sample
 * written, 0 while none was.
 */
internal class MuxerTrack(private val muxer: Muxer, private val syncLock: SyncLock, private val codec: MediaCodec) {

    private val info = MediaCodec.BufferInfo()
    private var track = -1

    @Volatile
    var lastTimeUs = 0L
        private set

    /**
     * Writes what the codec has ready; with [untilEnd] it waits (a few seconds at most) for the end
     * of the stream. True once the end of the stream came.
     */
    fun drain(untilEnd: Boolean): Boolean {
        var waits = 0
        while (true) {
            val index = codec.dequeueOutputBuffer(info, if (untilEnd) TIMEOUT_US else 0L)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!untilEnd || ++waits > MAX_WAITS) return false
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> track = syncLock.addTrack(muxer, codec.outputFormat)
                index >= 0 -> {
                    val data = codec.getOutputBuffer(index)
                    val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (data != null && track >= 0 && info.size > 0 && !config) {
                        data.position(info.offset)
                        data.limit(info.offset + info.size)
                        muxer.writeSampleData(track, data, info)
                        lastTimeUs = info.presentationTimeUs
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (end) {
                        return true
                    }
                }
            }
        }
    }

    companion object {
        const val TIMEOUT_US = 100_000L
        private const val MAX_WAITS = 30
    }
}
