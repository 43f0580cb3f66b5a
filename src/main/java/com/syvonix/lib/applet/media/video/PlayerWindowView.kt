package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.callback.live.LivePlayerController
import com.syvonix.lib.applet.media.video.callback.live.LivePusherContext
import com.syvonix.lib.applet.media.video.controller.PlayerContext

/**
 * The window over an applet's activity (PlayerWindowManager adds one per activity) that players
 * leave their page for: small floating players, or one player over the whole window.
 */
@SuppressLint("ViewConstructor")
class PlayerWindowView(val host: Host) : FrameLayout(host.activity) {

    /** A view lent to the window, and where it goes back to. */
    private class Lent(val view: View, val parent: ViewGroup?, val index: Int, val params: ViewGroup.LayoutParams?)

    private var fullscreenPlayer: VideoPlayer? = null
    private var pipPlayer: VideoPlayer? = null
    private var pipContext: PlayerContext? = null
    /** The page's own view of the video in the floating window, given back when it leaves. */
    private var pipPagePlayer: VideoPlayer? = null
    private var livePlayer: Lent? = null
    private var livePusher: Lent? = null

    /** A shown player fills the window (its layout matches the window both ways). */
    fun isFullScreen(): Boolean {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams
            if (child.visibility == View.VISIBLE &&
                lp.width == ViewGroup.LayoutParams.MATCH_PARENT && lp.height == ViewGroup.LayoutParams.MATCH_PARENT
            ) {
                return true
            }
        }
        return false
    }

    /** The window's one full-screen player, shown over everything. */
    fun getFullscreenVideoPlayer(): VideoPlayer {
        val player = fullscreenPlayer ?: VideoPlayer(host).also {
            it.tag = VideoPlayer.FULLSCREEN_TAG
            fullscreenPlayer = it
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        player.visibility = View.VISIBLE
        player.bringToFront()
        return player
    }

    /** The player now full screen (its ids are the ones it was bound to). */
    fun getCurrentVideoPlayer(): VideoPlayer = getFullscreenVideoPlayer()

    private fun placeAt(view: View, rect: Rect) {
        val params = LayoutParams(rect.width(), rect.height())
        params.leftMargin = rect.left
        params.topMargin = rect.top
        (view.parent as? ViewGroup)?.removeView(view)
        addView(view, params)
    }

    /** The video plays on in a floating player at the rect (window coordinates). */
    fun attachVideoPlayer(playerContext: PlayerContext, rect: Rect) {
        stopVideoPip()
        val player = VideoPlayer(host)
        player.setPipPlayer(true)
        placeAt(player, rect)
        pipPagePlayer = playerContext.getVideoPlayer()
        pipContext = playerContext
        pipPlayer = player
        playerContext.setVideoPlayerView(player)
    }

    fun isVideoInPip(): Boolean = pipPlayer != null

    /** The floating player goes; its page's view shows the video again. */
    fun stopVideoPip() {
        val player = pipPlayer ?: return
        val context = pipContext
        val pagePlayer = pipPagePlayer
        pipPlayer = null
        pipContext = null
        pipPagePlayer = null
        if (context != null && pagePlayer != null) {
            context.setVideoPlayerView(pagePlayer)
        }
        removeView(player)
    }

    /** As stopVideoPip, and the video pauses. */
    fun closeVideo() {
        val context = pipContext
        stopVideoPip()
        context?.pausePlayback()
    }

    /** The screen changed (full screen in or out): the floating player stays inside the window, on top. */
    fun onScreenChanged() {
        val player = pipPlayer ?: return
        val params = player.layoutParams as? LayoutParams ?: return
        if (width > 0 && height > 0) {
            params.leftMargin = params.leftMargin.coerceIn(0, maxOf(0, width - params.width))
            params.topMargin = params.topMargin.coerceIn(0, maxOf(0, height - params.height))
            player.layoutParams = params
        }
        player.bringToFront()
    }

    private fun lend(view: View, rect: Rect): Lent {
        val parent = view.parent as? ViewGroup
        val lent = Lent(view, parent, parent?.indexOfChild(view) ?: -1, view.layoutParams)
        placeAt(view, rect)
        return lent
    }

    private fun giveBack(lent: Lent) {
        removeView(lent.view)
        val parent = lent.parent ?: return
        if (lent.params != null) {
            parent.addView(lent.view, minOf(lent.index, parent.childCount), lent.params)
        } else {
            parent.addView(lent.view)
        }
    }

    fun attachLivePlayer(controller: LivePlayerController, rect: Rect) {
        val view = controller.view ?: return
        livePlayer = lend(view, rect)
    }

    fun isLivePlayerInPip(): Boolean = livePlayer != null

    fun stopLivePlayerPip() {
        livePlayer?.let { giveBack(it) }
        livePlayer = null
    }

    fun closeLivePlayer() {
        stopLivePlayerPip()
    }

    fun attachLivePusher(context: LivePusherContext, rect: Rect) {
        val view = context.getView() ?: return
        livePusher = lend(view, rect)
    }

    fun isLivePusherInPip(): Boolean = livePusher != null

    fun stopLivePusherPip() {
        livePusher?.let { giveBack(it) }
        livePusher = null
    }

    fun closeLivePusher() {
        stopLivePusherPip()
    }
}
