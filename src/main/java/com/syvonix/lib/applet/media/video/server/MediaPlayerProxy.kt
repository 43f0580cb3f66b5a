/*
 * Wraps one MediaPlayer behind the IPlayer binder stub. Each call is checked against currentState
 * and applied to a MediaPlayer created on first use. Every change goes through moveTo, which tells
 * the state callback, starts or cancels the position ticker and lets AppPlayerManager refresh this
 * player's notification. Mute, looping and speed live in fields, so they survive a reset and are
 * applied again once the source is prepared. Background playback takes the surface off and gives
 * title and cover to the manager's notification. release tears everything down and takes the proxy
 * out of the manager.
 */
package com.syvonix.lib.applet.media.video.server

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.view.Surface
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.OnBackgroundPlaybackListener
import com.syvonix.lib.applet.media.video.OnBufferingUpdateListener
import com.syvonix.lib.applet.media.video.OnCompletionListener
import com.syvonix.lib.applet.media.video.OnErrorListener
import com.syvonix.lib.applet.media.video.OnInfoListener
import com.syvonix.lib.applet.media.video.OnPositionChangeCallback
import com.syvonix.lib.applet.media.video.OnPreparedListener
import com.syvonix.lib.applet.media.video.OnSeekCompleteListener
import com.syvonix.lib.applet.media.video.OnStateChangeCallback
import com.syvonix.lib.applet.media.video.PrepareCallback
import com.syvonix.lib.applet.modules.log.FLog

/**
 * One video element's player in the player service, on Android's MediaPlayer. States: -1 error,
 * 0 idle, 1 initialized, 2 preparing, 3 prepared, 4 started, 5 paused, 6 stopped, 7 playback
 * completed, 8 released. Each change is told to the state callback; while it plays the position
 * is told every [POSITION_PERIOD] ms.
 */
internal class MediaPlayerProxy(
    private val pageId: Int,
    private val playerId: String,
    private val manager: AppPlayerManager
) : IPlayer.Stub() {

    companion object {
        private const val TAG = "MediaPlayerProxy"
        /**
         * At 250 ms a playing video reports its position about four times a second.
         */
        private const val POSITION_PERIOD = 250L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Volatile because binder threads read it through getState while moveTo writes it.
     */
    @Volatile
    private var currentState = 0

    /**
     * These settings are kept even without a MediaPlayer; applySettings writes them into the
     * player once it is prepared.
     */
    private var muted = false
    private var looping = false
    private var speed = 1f
    private var inBackground = false
    /**
     * Set only when onVideoViewPause paused a playing video, so onVideoViewResume restarts just
     * those and not a video the user paused.
     */
    private var pausedByView = false
    /**
     * The last surface given: setDataSource binds it to each new source, and background playback
     * only stores a new one.
     */
    private var surface: Surface? = null
    private var title: String? = null
    private var cover: String? = null
    private var infoDuration = 0
    /**
     * Held until onPrepared, which clears it before calling it so that it fires once; reset drops
     * it.
     */
    private var prepareCallback: PrepareCallback? = null

    private var stateCallback: OnStateChangeCallback? = null
    private var positionCallback: OnPositionChangeCallback? = null
    private var backgroundListener: OnBackgroundPlaybackListener? = null
    private var preparedListener: OnPreparedListener? = null
    private var infoListener: OnInfoListener? = null
    private var bufferingListener: OnBufferingUpdateListener? = null
    private var seekListener: OnSeekCompleteListener? = null
    private var completionListener: OnCompletionListener? = null
    private var errorListener: OnErrorListener? = null

    private val positionTask = object : Runnable {
        override fun run() {
            // The chain stops once the state leaves 4. moveTo also removes it on every change, so
            // only one chain runs at a time.
            if (state != 4) {
                return
            }
            remote { positionCallback?.onPositionChanged(this@MediaPlayerProxy, currentPosition, duration) }
            handler.postDelayed(this, POSITION_PERIOD)
        }
    }

    /**
     * A call into a client whose process has died throws RemoteException; it is logged, so a dead
     * listener does not break the state handling.
     */
    private fun remote(call: () -> Unit) {
        try {
            call()
        } catch (e: RemoteException) {
            FLog.e(TAG, "player $playerId callback failed", e)
        }
    }

    private fun moveTo(newState: Int) {
        // Repeating the current state does nothing: no callback, no notification update, and the
        // ticker is left alone.
        if (currentState == newState) {
            return
        }
        currentState = newState
        // Removing the ticker first keeps a single chain; entering 4, for example from 5, starts a
        // new one at once.
        handler.removeCallbacks(positionTask)
        if (newState == 4) {
            handler.post(positionTask)
        }
        remote { stateCallback?.onStateChanged(this, newState) }
        manager.updateNotify(this)
    }

    /**
     * Creates the MediaPlayer and wires its listeners once; later calls return the same player
     * until release sets it to null.
     */
    private fun obtainPlayer(): MediaPlayer {
        mediaPlayer?.let { return it }
        val player = MediaPlayer()
        player.setOnPreparedListener {
            // State 3 is set before the settings and listeners, so isPrepared already holds when
            // they query position or size.
            moveTo(3)
            applySettings(it)
            // Copied and cleared before the call, so a callback that prepares again can set its
            // own.
            val callback = prepareCallback
            prepareCallback = null
            remote { preparedListener?.onPrepared(this) }
            remote { callback?.onPrepared() }
        }
        player.setOnCompletionListener {
            // With looping on, completion is not reported. An error that no listener handles makes
            // MediaPlayer call completion as well, and the -1 check keeps that error from turning
            // into 7.
            if (!looping && state != -1) {
                moveTo(7)
                remote { completionListener?.onCompletion(this) }
            }
        }
        player.setOnErrorListener { _, what, extra ->
            moveTo(-1)
            var handled = false
            // If the listener's process fails, handled stays false.
            remote { handled = errorListener?.onError(this, what, extra) ?: false }
            handled
        }
        player.setOnInfoListener { _, what, extra ->
            var handled = false
            remote { handled = infoListener?.onInfo(this, what, extra) ?: false }
            handled
        }
        player.setOnBufferingUpdateListener { _, percent ->
            remote { bufferingListener?.onBufferingUpdate(this, percent) }
        }
        player.setOnSeekCompleteListener {
            remote { seekListener?.onSeekComplete(this) }
        }
        mediaPlayer = player
        return player
    }

    /**
     * setPlaybackSpeed acts only in state 4, so here, in state 3, it only stores the speed; start
     * applies it again.
     */
    private fun applySettings(player: MediaPlayer) {
        player.isLooping = looping
        val volume = if (muted) 0f else 1f
        player.setVolume(volume, volume)
        if (speed != 1f) {
            setPlaybackSpeed(speed)
        }
    }

    /**
     * Outside 3, 4, 5 and 7, seeks do nothing and queries return 0; for example, the duration is 0
     * while preparing.
     */
    private fun isPrepared() = state in 3..5 || state == 7

    override fun getState(): Int = currentState

    override fun getPageId(): Int = pageId

    override fun getPlayerId(): String = playerId

    /**
     * Page 3 with player "v1" gives "3-v1".
     */
    override fun getTag(): String = "$pageId-$playerId"

    /**
     * A source that can't be opened leaves the player in the error state and is told to the
     * error listener.
     */
    override fun setDataSource(src: String?) {
        // Any state but idle is reset first, so a new source can replace one that is playing; the
        // stored surface is then bound to the new source.
        val player = obtainPlayer()
        if (state != 0) {
            player.reset()
            moveTo(0)
        }
        try {
            player.setDataSource(src)
            surface?.let { player.setSurface(it) }
            moveTo(1)
        } catch (e: Exception) {
            FLog.e(TAG, "setDataSource $src failed", e)
            moveTo(-1)
            remote { errorListener?.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO) }
        }
    }

    /**
     * Prepares from the initialized or stopped state; a source that is already prepared is told
     * to the callback at once.
     */
    override fun prepareAsyncWithCallback(callback: PrepareCallback?) {
        // Only 1 and 6 start preparing. A call during 2 replaces the pending callback, and the
        // earlier callback is never told. States 3, 4, 5 and 7 answer at once, and -1, 0 and 8 are
        // logged with no callback.
        when (state) {
            1, 6 -> {
                prepareCallback = callback
                moveTo(2)
                obtainPlayer().prepareAsync()
            }
            2 -> prepareCallback = callback
            3, 4, 5, 7 -> remote { callback?.onPrepared() }
            else -> FLog.w(TAG, "prepareAsync in state $state ignored")
        }
    }

    override fun start() {
        // Starting needs a prepared state; from 6 the player must be prepared again first, as
        // restart does.
        if (isPrepared()) {
            // An explicit start ends the view's claim, so a later resume of the view won't undo a
            // user pause.
            pausedByView = false
            obtainPlayer().start()
            moveTo(4)
            // The speed is applied again after the move to 4, because setPlaybackSpeed changes the
            // player only while it is playing.
            setPlaybackSpeed(speed)
        }
    }

    /**
     * From the stopped state: prepares again, then starts.
     */
    fun restart() {
        // From 6, start waits for the new prepare; in 1 or 2, start does nothing because the
        // source is not prepared.
        if (state == 6) {
            prepareAsyncWithCallback(object : IPlayer.PlayerListenerAdapter() {
                override fun onPrepared() {
                    start()
                }
            })
        } else {
            start()
        }
    }

    override fun pause() {
        if (state == 4) {
            obtainPlayer().pause()
            moveTo(5)
        }
    }

    override fun stop() {
        // Accepted from preparing through completed; in -1, 0, 1 and 8 nothing happens.
        if (state in 2..7) {
            obtainPlayer().stop()
            moveTo(6)
        }
    }

    override fun reset() {
        // Works in any state; with no MediaPlayer yet, only the state becomes 0.
        mediaPlayer?.reset()
        prepareCallback = null
        moveTo(0)
    }

    override fun release() {
        // The ticker is removed before the player is released, so it cannot query a released
        // player.
        handler.removeCallbacks(positionTask)
        mediaPlayer?.release()
        mediaPlayer = null
        moveTo(8)
        manager.hideNotify(this)
        manager.removeIPlayer(this)
    }

    override fun seekTo(msec: Int) {
        if (isPrepared()) {
            obtainPlayer().seekTo(msec)
        }
    }

    override fun getCurrentPosition(): Int = if (isPrepared()) mediaPlayer?.currentPosition ?: 0 else 0

    override fun getDuration(): Int = if (isPrepared()) mediaPlayer?.duration ?: 0 else 0

    override fun getVideoWidth(): Int = if (isPrepared()) mediaPlayer?.videoWidth ?: 0 else 0

    override fun getVideoHeight(): Int = if (isPrepared()) mediaPlayer?.videoHeight ?: 0 else 0

    override fun isPlaying(): Boolean = state == 4

    override fun isPaused(): Boolean = state == 5

    override fun isMuted(): Boolean = muted

    override fun isInBackgroundPlayback(): Boolean = inBackground

    override fun setMuted(muted: Boolean) {
        this.muted = muted
        val volume = if (muted) 0f else 1f
        mediaPlayer?.setVolume(volume, volume)
    }

    override fun setPlaybackSpeed(speed: Float) {
        this.speed = speed
        val player = mediaPlayer ?: return
        // The speed is always stored but applied only while playing; a failure is logged and the
        // stored speed kept.
        if (state == 4) {
            try {
                player.playbackParams = player.playbackParams.setSpeed(speed)
            } catch (e: Exception) {
                FLog.e(TAG, "setPlaybackSpeed $speed failed", e)
            }
        }
    }

    override fun setLooping(looping: Boolean) {
        this.looping = looping
        mediaPlayer?.isLooping = looping
    }

    override fun setPlaybackInfo(title: String?, cover: String?, duration: Int) {
        this.title = title
        this.cover = cover
        this.infoDuration = duration
    }

    override fun setSurface(surface: Surface?) {
        this.surface = surface
        // During background playback the surface is only stored; stopBackgroundPlayback binds the
        // one it is given.
        if (!inBackground) {
            mediaPlayer?.setSurface(surface)
        }
    }

    /**
     * Plays on without a surface and shows the media notification with its play/pause button.
     */
    override fun startBackgroundPlayback() {
        // Repeated calls return early, so the listener hears each change once.
        if (inBackground) {
            return
        }
        inBackground = true
        mediaPlayer?.setSurface(null)
        // The cover is read as a file path; an empty path or a file that cannot be decoded leaves
        // the notification without an image.
        val coverBitmap = cover?.takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeFile(it) }
        manager.showNotify(this, title, coverBitmap)
        remote { backgroundListener?.onBackgroundPlaybackChanged(this, true) }
    }

    override fun stopBackgroundPlayback(surface: Surface?) {
        if (!inBackground) {
            return
        }
        inBackground = false
        manager.hideNotify(this)
        // Called after inBackground is cleared, so setSurface binds the surface instead of only
        // storing it.
        setSurface(surface)
        remote { backgroundListener?.onBackgroundPlaybackChanged(this, false) }
    }

    /**
     * A player that the page's view paused plays on when the view comes back.
     */
    override fun onVideoViewResume() {
        // Resumes only if the view paused it and it is still paused; the flag is cleared either
        // way.
        if (pausedByView && state == 5) {
            start()
        }
        pausedByView = false
    }

    override fun onVideoViewPause() {
        // A player in background playback is not paused when its view goes away.
        if (!inBackground && state == 4) {
            pause()
            pausedByView = true
        }
    }

    /**
     * Each setter keeps one listener: a new one replaces the old, and null removes it.
     */
    override fun setOnStateChangeCallback(callback: OnStateChangeCallback?) {
        stateCallback = callback
    }

    override fun setOnPositionChangeCallback(callback: OnPositionChangeCallback?) {
        positionCallback = callback
    }

    override fun setOnBackgroundPlaybackListener(listener: OnBackgroundPlaybackListener?) {
        backgroundListener = listener
    }

    override fun setOnPreparedListener(listener: OnPreparedListener?) {
        preparedListener = listener
    }

    override fun setOnInfoListener(listener: OnInfoListener?) {
        infoListener = listener
    }

    override fun setOnBufferingUpdateListener(listener: OnBufferingUpdateListener?) {
        bufferingListener = listener
    }

    override fun setOnSeekCompleteListener(listener: OnSeekCompleteListener?) {
        seekListener = listener
    }

    override fun setOnCompletionListener(listener: OnCompletionListener?) {
        completionListener = listener
    }

    override fun setOnErrorListener(listener: OnErrorListener?) {
        errorListener = listener
    }
}
