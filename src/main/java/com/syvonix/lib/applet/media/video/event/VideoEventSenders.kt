/*
 * Turns player callbacks into custom events for the page. Each sender class implements one
 * IPlayerContext listener, or the controller-bar listener. It builds a JSON body with eventName
 * and videoPlayerId and adds fields such as width, duration in seconds or errMsg. The time-update
 * and buffering senders hand over to the page's listener classes instead. They do so only when the
 * player is a PlayerContext that has a VideoPlayer view.
 */
package com.syvonix.lib.applet.media.video.event

import android.graphics.Bitmap
import com.syvonix.lib.applet.media.video.VideoControllerView
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.controller.IPlayerContext
import com.syvonix.lib.applet.media.video.controller.PlayerContext
import com.syvonix.lib.applet.media.video.listener.BufferProgressListener
import com.syvonix.lib.applet.media.video.listener.TimeUpdateListener
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

/*
 * The player's events as the page's video element hears them: "custom_event_onVideoEvent" with the
 * event's name and the player's id, as the listeners in media.video.listener send theirs.
 */

private const val VIDEO_EVENT = "custom_event_onVideoEvent"

/**
 * fill runs after the two common keys are set, so it adds fields and could also overwrite them.
 */
private fun PageCore.sendVideoEvent(eventName: String, player: IPlayerContext, fill: JSONObject.() -> Unit = {}) {
    // A non-null getPlayerIdOrSavedAlt wins; a null result, or a player that is not a
    // PlayerContext, falls back to getPlayerId.
    val playerId = (player as? PlayerContext)?.getPlayerIdOrSavedAlt() ?: player.getPlayerId()
    val body = JSONObject().put("eventName", eventName).put("videoPlayerId", playerId)
    body.fill()
    sendCustomEvent(VIDEO_EVENT, body.toString())
}

/** Started, paused and ended: onVideoPlay, onVideoPause, onVideoEnded; prepared: onVideoLoadedMetaData. */
class StateChangeEventSender(private val pageCore: PageCore) : IPlayerContext.StateListener {
    override fun onStateChanged(player: IPlayerContext, state: Int) {
        when (state) {
            // State 3 is prepared, so size and duration can be read now; duration is divided by
            // 1000.0, so 90500 is sent as 90.5. States 0, 1, 2, 6, 8 and -1 send nothing.
            3 -> pageCore.sendVideoEvent("onVideoLoadedMetaData", player) {
                put("width", player.getVideoWidth())
                put("height", player.getVideoHeight())
                put("duration", player.getDuration() / 1000.0)
            }
            4 -> pageCore.sendVideoEvent("onVideoPlay", player)
            5 -> pageCore.sendVideoEvent("onVideoPause", player)
            7 -> pageCore.sendVideoEvent("onVideoEnded", player)
        }
    }
}

/** The position as the page's time-update listener sends it, when a player view shows it. */
class TimeUpdateEventSender(pageCore: PageCore) : IPlayerContext.TimeUpdateListener {
    private val listener = TimeUpdateListener(pageCore)

    override fun onTimeUpdate(player: IPlayerContext, position: Int, duration: Int) {
        // A player that is not a PlayerContext, or has no view, sends no time update.
        val view = (player as? PlayerContext)?.getVideoPlayer() ?: return
        listener.onTimeUpdate(view, position, duration)
    }
}

/** The buffered share as onVideoProgress. */
class BufferingEventSender(pageCore: PageCore) : IPlayerContext.BufferListener {
    private val listener = BufferProgressListener(pageCore)

    override fun onBufferingUpdate(player: IPlayerContext, percent: Int) {
        val view = (player as? PlayerContext)?.getVideoPlayer() ?: return
        listener.onBufferUpdate(view, percent)
    }
}

class ErrorEventSender(private val pageCore: PageCore) : IPlayerContext.ErrorListener {
    override fun onError(player: IPlayerContext, what: Int, extra: Int, message: String) {
        pageCore.sendVideoEvent("onVideoError", player) { put("errMsg", message) }
    }
}

/** The position reached, in seconds. */
class SeekCompleteEventSender(private val pageCore: PageCore) : IPlayerContext.SeekListener {
    override fun onSeekComplete(player: IPlayerContext) {
        // The position is read after the seek and sent in seconds, so 12345 becomes 12.345.
        pageCore.sendVideoEvent("onVideoSeekComplete", player) { put("position", player.getCurrentPosition() / 1000.0) }
    }
}

class BackgroundPlaybackEventSender(private val pageCore: PageCore) : IPlayerContext.BackgroundListener {
    /**
     * Null until the first call, which only records the state. After that, false then true sends
     * the enter event, and a second true sends nothing.
     */
    private var last: Boolean? = null

    /** Told once per change (a new listener hears the current state first, which is no change). */
    override fun onBackgroundPlayback(player: IPlayerContext, inBackground: Boolean, frame: Bitmap?) {
        val previous = last
        last = inBackground
        if (previous == null || previous == inBackground) {
            return
        }
        val name = if (inBackground) "onVideoEnterBackgroundPlayback" else "onVideoLeaveBackgroundPlayback"
        pageCore.sendVideoEvent(name, player)
    }
}

/**
 * Not an IPlayerContext listener: it gets the controller's VideoPlayer, so it reads playerId
 * directly and skips sendVideoEvent's id lookup.
 */
class ControlBarsToggleEventSender(private val pageCore: PageCore) : VideoControllerView.OnControlBarsToggleListener {
    override fun onControlBarsToggle(player: VideoPlayer, show: Boolean) {
        val body = JSONObject().put("eventName", "onVideoControlsToggle")
            .put("videoPlayerId", player.playerId).put("show", show)
        pageCore.sendCustomEvent(VIDEO_EVENT, body.toString())
    }
}
