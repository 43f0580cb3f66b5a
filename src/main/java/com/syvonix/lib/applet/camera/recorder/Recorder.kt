/*
 * Records audio and video into one muxed file and keeps it only if the capture lasted long enough
 * and both tracks reported a positive time. prepare builds both encoders around a shared SyncLock
 * and waits for each one's capability callback. start opens a Muxer on a temporary file and hands
 * it to both encoders. stop installs end callbacks and, once both encoders have ended, finalizes
 * the muxer on the prepare thread, then renames or deletes the file. stop drops both encoders, so
 * each start needs its own prior prepare.
 */
package com.syvonix.lib.applet.camera.recorder

import android.media.MediaCodecInfo
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.audio.config.AudioConfig
import com.syvonix.lib.applet.audio.config.AudioConfigs
import com.syvonix.lib.applet.camera.recorder.video.VideoEncodeResult
import com.syvonix.lib.applet.camera.recorder.video.VideoEncoder
import com.syvonix.lib.applet.camera.recorder.video.VideoEncoder.VideoEncoderCallback
import java.io.File
import kotlin.jvm.internal.Ref

internal class Recorder {

    companion object {
        /**
         * Milliseconds from start to muxer finalization below which the recording is discarded.
         */
        private const val MIN_DURATION = 2000L
    }

    private val syncLock = SyncLock()
    private var startTime = 0L
    private var muxer: Muxer? = null
    private var handler: Handler? = null
    private var outputFile: File? = null
    private var audioEncoder: AudioConfigs? = null
    private var videoEncoder: VideoEncoder? = null

    /**
     * onPrepared is posted to the calling thread's looper once both encoders have been configured
     */
    fun prepare(
            onAudioConfig: AudioConfigs.AudioConfigurator,
            onVideoConfig: VideoEncoderCallback,
            onPrepared: (Recorder) -> Unit
    ) {
        // Looper.myLooper() is null on a thread without a looper, so prepare must run on a looper
        // thread; onPrepared and the stop work are posted back here.
        handler = Handler(Looper.myLooper()!!)
        audioEncoder = AudioConfigs(syncLock)
        videoEncoder = VideoEncoder(syncLock)
        // Ref holders give the local configurators and callPrepared shared mutable flags.
        val audioReady = Ref.BooleanRef()
        audioReady.element = false
        val videoReady = Ref.BooleanRef()
        videoReady.element = false
        fun callPrepared() {
            if (audioReady.element && videoReady.element) {
                handler?.post { onPrepared(this) }
            }
        }
        audioEncoder?.setConfigurator(object : AudioConfigs.AudioConfigurator {
            override fun configure(capabilities: MediaCodecInfo.AudioCapabilities): AudioConfig {
                audioReady.element = true
                callPrepared()
                return onAudioConfig.configure(capabilities)
            }
        })
        videoEncoder?.setConfigurator(object : VideoEncoderCallback {
            override fun configure(capabilities: MediaCodecInfo.VideoCapabilities): VideoEncodeResult {
                videoReady.element = true
                callPrepared()
                return onVideoConfig.configure(capabilities)
            }
        })
    }

    /**
     * Records into a temporary file next to [output] until stop is called
     */
    fun start(output: File, onPreStart: (() -> Unit) -> Unit) {
        if (audioEncoder == null || videoEncoder == null) {
            throw IllegalStateException("You must call prepare before call start")
        }
        outputFile = output
        // For output /x/a.mp4 the muxer writes /x/a.mp4.tmp; only stop moves it onto output.
        val tmpFile = File("${output.absolutePath}.tmp")
        muxer = Muxer(tmpFile)
        syncLock.reset()
        audioEncoder?.start(muxer!!)
        videoEncoder?.start(muxer!!, onPreStart)
        // Taken after both encoders start; stop measures the duration for MIN_DURATION from here.
        startTime = System.currentTimeMillis()
    }

    /**
     * callback runs on the thread that called prepare
     */
    fun stop(callback: ((File) -> Unit)?) {
        val audioEnd = Ref.BooleanRef()
        audioEnd.element = false
        val videoEnd = Ref.BooleanRef()
        videoEnd.element = false
        val audioTime = Ref.LongRef()
        audioTime.element = 0L
        val videoTime = Ref.LongRef()
        videoTime.element = 0L
        // Called from each encoder's stop callback but acts only after both have reported. For
        // example, stopping 1500 ms after start deletes the temporary file because 1500 < 2000; at
        // 3000 ms with positive times for both tracks, the file is renamed onto output.
        val run = {
            if (audioEnd.element && videoEnd.element) {
                handler?.post {
                    val tmpFile = muxer!!.getFile()
                    var res = true
                    try {
                        muxer?.stop()
                        muxer?.release()
                    } catch (e: Throwable) {
                        res = false
                        e.printStackTrace()
                    } finally {
                        muxer = null
                    }
                    val duration = System.currentTimeMillis() - startTime
                    if (!res || duration < MIN_DURATION) {
                        tmpFile.delete()
                    } else {
                        if (audioTime.element <= 0 || videoTime.element <= 0) {
                            tmpFile.delete()
                        } else {
                            tmpFile.renameTo(outputFile!!)
                        }
                    }
                    // The callback gets the target path even when the temporary file was deleted,
                    // so callers must check whether the file exists.
                    callback?.invoke(outputFile!!)
                    outputFile = null
                }
                handler = null
            }
        }
        audioEncoder?.setStopCallback {
            audioTime.element = it
            audioEnd.element = true
            run()
        }
        // Cleared at once, so start throws until prepare runs again; the callback registered above
        // still fires.
        audioEncoder = null
        videoEncoder?.setStopCallback {
            videoTime.element = it
            videoEnd.element = true
            run()
        }
        videoEncoder = null
    }

}
