package com.syvonix.lib.applet.api.image

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * One audio context of an applet, on Android's MediaPlayer: its source (a path, a finfile:// path
 * of the applet or a URL), where playback starts (s), looping, volume and rate. Its events go to
 * the listener when there is one; a playback that ends without looping calls the end callback.
 * Stopping releases the player; a play after it loads the source again.
 */
internal class InnerAudioContext(
    private val listener: InnerAudioContextListener?,
    private val context: Context,
    private val host: Host,
    val id: String,
    src: String,
    startTime: Double,
    obeyMuteSwitch: Boolean,
    autoplay: Boolean,
    loop: Boolean,
    volume: Float,
    playbackRate: Float,
    duration: Long?,
    private val onEndCallback: OnEndCallback?
) {

    interface OnEndCallback {
        fun onEnd()
    }

    private var src = src
    private var startTime = startTime
    private var obeyMuteSwitch = obeyMuteSwitch
    private var loop = loop
    private var volume = volume
    private var playbackRate = playbackRate
    /** The length the applet gave (ms), for a source whose player cannot tell its own. */
    private var duration = duration

    private var player: MediaPlayer? = null
    private var prepared = false
    private var playWhenPrepared = false
    private var notifySeeked = false

    init {
        // A context the script creates before its src is set loads nothing until setSource.
        if (src.isNotEmpty()) {
            setSource(src, autoplay, loop, startTime, obeyMuteSwitch, volume, playbackRate, duration)
        }
    }

    fun setSource(
        src: String,
        autoplay: Boolean,
        loop: Boolean,
        startTime: Double,
        obeyMuteSwitch: Boolean,
        volume: Float,
        playbackRate: Float,
        duration: Long?
    ) {
        release()
        this.src = src
        this.loop = loop
        this.startTime = startTime
        this.obeyMuteSwitch = obeyMuteSwitch
        this.volume = volume
        this.playbackRate = playbackRate
        this.duration = duration
        playWhenPrepared = autoplay
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setOnPreparedListener { onPrepared(it) }
        mediaPlayer.setOnCompletionListener { onCompletion() }
        mediaPlayer.setOnSeekCompleteListener {
            if (notifySeeked) {
                notifySeeked = false
                notify("onSeeked")
            }
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            fail("play error $what/$extra")
            true
        }
        try {
            // Obeying the mute switch plays as a notification, which a silenced phone keeps quiet.
            val usage = if (obeyMuteSwitch) AudioAttributes.USAGE_NOTIFICATION else AudioAttributes.USAGE_MEDIA
            mediaPlayer.setAudioAttributes(AudioAttributes.Builder().setUsage(usage).build())
            mediaPlayer.setDataSource(resolve(src))
            mediaPlayer.isLooping = loop
            mediaPlayer.setVolume(volume, volume)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            FLog.e(TAG, "setSource $src", e)
            fail(e.message ?: e.toString())
        }
    }

    fun play() {
        val mediaPlayer = player
        when {
            mediaPlayer == null ->
                setSource(src, true, loop, startTime, obeyMuteSwitch, volume, playbackRate, duration)
            !prepared -> playWhenPrepared = true
            else -> {
                mediaPlayer.start()
                notify("onPlay")
            }
        }
    }

    fun pause(notify: Boolean) {
        playWhenPrepared = false
        val mediaPlayer = player ?: return
        if (prepared && mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
        if (notify) {
            notify("onPause")
        }
    }

    fun stop() {
        val playing = player != null
        release()
        if (playing) {
            notify("onStop")
        }
    }

    /**
     * Moves to position (s); before the source is ready, playback starts there.
     */
    fun seek(notifySeeking: Boolean, position: Double, notifySeeked: Boolean) {
        if (notifySeeking) {
            notify("onSeeking")
        }
        val mediaPlayer = player
        if (mediaPlayer == null || !prepared) {
            startTime = position
            return
        }
        this.notifySeeked = notifySeeked
        mediaPlayer.seekTo((position * 1000).toInt())
    }

    private fun onPrepared(mediaPlayer: MediaPlayer) {
        prepared = true
        if (startTime > 0) {
            mediaPlayer.seekTo((startTime * 1000).toInt())
        }
        if (playbackRate != 1F && Build.VERSION.SDK_INT >= 23) {
            mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(playbackRate)
            // A non-zero speed starts a prepared player, so hold it until play is asked for.
            if (!playWhenPrepared) {
                mediaPlayer.pause()
            }
        }
        val length = if (mediaPlayer.duration > 0) mediaPlayer.duration.toLong() else duration ?: 0L
        notify("onCanplay", JSONObject().put("duration", length / 1000.0))
        if (playWhenPrepared) {
            play()
        }
    }

    private fun onCompletion() {
        if (loop) {
            return
        }
        release()
        notify("onEnded")
        onEndCallback?.onEnd()
    }

    private fun fail(errMsg: String) {
        release()
        notify("onError", JSONObject().put("errMsg", errMsg))
    }

    private fun release() {
        player?.release()
        player = null
        prepared = false
    }

    private fun resolve(path: String): String =
        if (path.startsWith("finfile://")) host.appConfig.getLocalFileAbsolutePath(context, path) else path

    private fun notify(event: String, data: JSONObject = JSONObject()) {
        listener?.onEvent(id, event, data)
    }

    private companion object {
        const val TAG = "InnerAudioContext"
    }
}
