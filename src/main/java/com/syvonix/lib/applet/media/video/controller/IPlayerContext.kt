/*
 * Commands (source, prepare, start, pause, stop, seek, release), settings (mute, rate, looping,
 * playback info, surfaces) and queries of position, size and state for one player, plus an
 * add/remove pair for each kind of event listener. Every listener method gets the player as its
 * first argument, so one listener object can serve several players. The senders in
 * media.video.event implement these listeners and turn their calls into page events.
 */
package com.syvonix.lib.applet.media.video.controller

import android.graphics.Bitmap
import android.view.Surface
import com.syvonix.lib.applet.media.video.PrepareCallback

/**
 * A page's handle on one player of the player service: playback, its settings, and the listeners
 * of its events (told on the main thread).
 */
interface IPlayerContext {

    /**
     * The state uses getState's numbering; StateChangeEventSender reacts only to 3, 4, 5 and 7.
     */
    fun interface StateListener {
        fun onStateChanged(player: IPlayerContext, state: Int)
    }

    fun interface TimeUpdateListener {
        fun onTimeUpdate(player: IPlayerContext, position: Int, duration: Int)
    }

    /**
     * BackgroundPlaybackEventSender records the first call without sending it and drops repeats of
     * the last value, so the page hears only real changes.
     */
    fun interface BackgroundListener {
        fun onBackgroundPlayback(player: IPlayerContext, inBackground: Boolean, frame: Bitmap?)
    }

    fun interface PreparedListener {
        fun onPrepared(player: IPlayerContext)
    }

    fun interface InfoListener {
        fun onInfo(player: IPlayerContext, what: Int, extra: Int)
    }

    fun interface BufferListener {
        fun onBufferingUpdate(player: IPlayerContext, percent: Int)
    }

    fun interface SeekListener {
        fun onSeekComplete(player: IPlayerContext)
    }

    fun interface CompletionListener {
        fun onCompletion(player: IPlayerContext)
    }

    /**
     * ErrorEventSender sends only message, as errMsg; what and extra stay on the native side.
     */
    fun interface ErrorListener {
        fun onError(player: IPlayerContext, what: Int, extra: Int, message: String)
    }

    fun getRawLastFrame(): Bitmap?

    fun setMuted(muted: Boolean)

    fun setPlaybackRate(rate: Float)

    fun setLooping(looping: Boolean)

    fun setPlaybackInfo(title: String?, poster: String?, duration: Int)

    fun addStateListener(callback: StateListener)

    fun removeStateListener(callback: StateListener)

    fun addPositionListener(callback: TimeUpdateListener)

    fun removePositionListener(callback: TimeUpdateListener)

    fun addBackgroundListener(callback: BackgroundListener)

    fun removeBackgroundListener(callback: BackgroundListener)

    fun addErrorListener(listener: ErrorListener)

    fun removeErrorListener(listener: ErrorListener)

    /**
     * This add/remove pair has no kind in its name; the overload is chosen by the BufferListener
     * parameter type.
     */
    fun addListener(callback: BufferListener)

    fun removeListener(callback: BufferListener)

    fun addInfoListener(listener: InfoListener)

    fun removeInfoListener(listener: InfoListener)

    fun addSeekListener(seekListener: SeekListener)

    fun removeSeekListener(seekListener: SeekListener)

    fun resumeVideoView()

    fun pauseVideoView()

    fun seekTo(msec: Int)

    /**
     * Milliseconds: SeekCompleteEventSender divides it by 1000.0 to send seconds.
     */
    fun getCurrentPosition(): Int

    fun getDuration(): Int

    /**
     * Width and height both 0 is read as unknown size, and VideoPlayerUtils.resolveOrientation
     * then picks landscape.
     */
    fun getVideoHeight(): Int

    fun getVideoWidth(): Int

    fun isPlaying(): Boolean

    fun isMuted(): Boolean

    fun isInBackgroundPlayback(): Boolean

    fun isPaused(): Boolean

    fun getPageId(): Int

    /**
     * When the player is a PlayerContext, the event senders use getPlayerIdOrSavedAlt first and
     * fall back to this id only when that is null.
     */
    fun getPlayerId(): String

    fun getTag(): String

    /**
     * As IPlayer's: -1 error, 0 idle ... 8 released.
     */
    fun getState(): Int

    fun startBackgroundPlayback()

    fun stopPlayback()

    fun pausePlayback()

    fun release()

    fun setDataSource(src: String?)

    fun prepareAsync(callback: PrepareCallback?)

    fun notifyError(message: String?)

    fun resetPlayer()

    fun startPlayback(reset: Boolean)

    fun setSurface(surface: Surface?)

    fun setBackgroundSurface(surface: Surface?)
}
