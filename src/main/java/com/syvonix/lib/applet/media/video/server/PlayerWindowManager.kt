/*
 * Manages picture-in-picture and fullscreen playback for videos, live players and live pushers
 * inside a host activity. A single PlayerWindowView overlay is found or created on the activity's
 * content root, and it holds the floating and fullscreen players. The singleton tracks which
 * context of each kind is in pip, and which page and player have a fullscreen request. Starting
 * fullscreen saves the activity state, then waits for the player context to resolve before it
 * rotates the screen, moves the context onto the overlay's player and notifies the registered
 * callbacks. Stopping fullscreen restores the orientation and gives the context back its inline
 * player, taken from the registered VideoPlayerContainer of that page.
 */
package com.syvonix.lib.applet.media.video.server

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.util.SparseArray
import android.widget.FrameLayout

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.PlayerWindowView
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.VideoPlayerUtils
import com.syvonix.lib.applet.media.video.callback.live.LivePlayerController
import com.syvonix.lib.applet.media.video.callback.live.LivePusherContext
import com.syvonix.lib.applet.media.video.controller.PlayerContext
import com.syvonix.lib.applet.modules.ext.getRelativePositionTo
import com.syvonix.lib.applet.modules.ext.invokeAll
import com.syvonix.lib.applet.page.HostWebView
import com.syvonix.lib.applet.utils.MainThreadHandler

import java.util.LinkedList

import org.json.JSONObject

/**
 * All state lives in this object and is shared by every host, while the overlay itself is looked
 * up per activity, so one host's pip or fullscreen fields are visible to calls made for another
 * host.
 */
object PlayerWindowManager {

    /**
     * Snapshot taken when fullscreen is requested; pendingFullscreen is mutable so
     * stopFullscreenMode can cancel a player-context lookup that has not yet completed.
     */
    data class PendingFullscreenInfo(
        val pageId: Int,
        val playerId: String,
        var pendingFullscreen: Boolean,
        var oldOrientationIfNeedRotate: Int,
        val oldSystemUiVisibility: Int,
        val cutoutMode: Int
    )

    /**
     * Called with fullscreen true and the newly requested orientation when fullscreen starts, and
     * with false and orientation 0 when it stops.
     */
    interface OnFullscreenStateCallback {
        fun onFullscreenStateChanged(
            pageId: Int,
            player: VideoPlayer,
            playerId: String,
            fullscreen: Boolean,
            orientation: Int
        )
    }

    private const val TAG = "PlayerWindowManager"
    /**
     * Keyed by pageCoreId; a second container with the same id replaces the first, and
     * stopFullscreenMode reads it to find the inline player to restore.
     */
    private val vpcMap = SparseArray<VideoPlayerContainer>()
    /**
     * Each field is null when no context of that kind is tracked; volatile makes single reads
     * visible across threads, but check-then-set sequences below are not atomic.
     */
    @Volatile
    private var videoPlayerInPipMode: PlayerContext? = null
    @Volatile
    private var livePlayerInPipMode: LivePlayerController? = null
    @Volatile
    private var livePusherInPipMode: LivePusherContext? = null
    /**
     * Non-null from the start of a fullscreen request until stopFullscreenMode, even while the
     * context lookup is still pending.
     */
    private var pendingFullscreenInfo: PendingFullscreenInfo? = null
    /**
     * Orientation restored on exit from fullscreen.
     */
    private var notFullscreenOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    /**
     * Duplicate registrations are ignored by the contains check, so each callback fires once per
     * event.
     */
    private val fullscreenStateCallbacks = LinkedList<OnFullscreenStateCallback>()

    /**
     * Each close clears its field even when no pip was tracked.
     */
    fun closeAllPipMode(host: Host) {
        closeVideoPipMode(host)
        closeLivePlayerPipMode(host)
        closeLivePusherPipMode(host)
    }

    /**
     * Unlike stopLivePlayerPipMode, this skips the isInPipMode check and the leave notification,
     * and always clears the field.
     */
    fun closeLivePlayerPipMode(host: Host) {
        livePlayerInPipMode?.let {
            obtainPlayerWindow(host).closeLivePlayer()
        }
        livePlayerInPipMode = null
    }

    fun closeLivePusherPipMode(host: Host) {
        livePusherInPipMode?.let {
            obtainPlayerWindow(host).closeLivePusher()
        }
        livePusherInPipMode = null
    }

    fun closeVideoPipMode(host: Host) {
        videoPlayerInPipMode?.let {
            obtainPlayerWindow(host).closeVideo()
        }
        videoPlayerInPipMode = null
    }

    fun getLivePlayerInPipMode() = livePlayerInPipMode

    fun getLivePusherInPipMode() = livePusherInPipMode

    fun getVideoPlayerInPipMode() = videoPlayerInPipMode

    /**
     * These setters only change the tracked context and do not attach or detach anything on the
     * overlay.
     */
    fun setLivePlayerInPipMode(livePlayerInPipMode: LivePlayerController?) {
        this.livePlayerInPipMode = livePlayerInPipMode
    }

    fun setLivePusherInPipMode(livePusherInPipMode: LivePusherContext?) {
        this.livePusherInPipMode = livePusherInPipMode
    }

    fun setVideoPlayerInPipMode(videoPlayerInPipMode: PlayerContext?) {
        this.videoPlayerInPipMode = videoPlayerInPipMode
    }

    fun isInFullscreenMode(): Boolean {
        return pendingFullscreenInfo != null
    }

    /**
     * These checks ask the overlay view rather than the tracked fields, and obtainPlayerWindow
     * adds the overlay if it is missing.
     */
    fun isInPipMode(host: Host): Boolean = isVideoInPipMode(host) || isLivePlayerInPipMode(host) || isLivePusherInPipMode(host)

    fun isLivePlayerInPipMode(host: Host): Boolean {
        return obtainPlayerWindow(host).isLivePlayerInPip()
    }

    fun isLivePusherInPipMode(host: Host): Boolean {
        return obtainPlayerWindow(host).isLivePusherInPip()
    }

    fun isVideoInPipMode(host: Host): Boolean {
        return obtainPlayerWindow(host).isVideoInPip()
    }

    /**
     * Only "switchTab" has an effect: the video keeps its pip flag and source hash, and the live
     * player and pusher are paused.
     */
    fun keepPipMode(type: String) {
        if (type == "switchTab") {
            videoPlayerInPipMode?.setPipFlag(true)
            videoPlayerInPipMode?.resolveSourceHash()
            livePlayerInPipMode?.setPaused(true)
            livePusherInPipMode?.setPaused(true)
        }
    }

    /**
     * A null nativeViewId leaves the key out of the payload, because JSONObject.put with a null
     * value removes the mapping.
     */
    fun liveComponentNotifyEnterOrLeave(host: Host, nativeViewId: String?, enter: Boolean) {
        val type = if (enter) "enter" else "leave"

        val json = JSONObject()
        json.put("type", type)
        json.put("nativeViewId", nativeViewId)

        host.sendToServiceJSBridge("liveComponentPictureInPictureStatus", json.toString(), 0, null)
    }

    /**
     * The overlay is looked up by id under android.R.id.content; when it is absent it is created,
     * given that id so later calls find it, and added with -1 (MATCH_PARENT) for both dimensions.
     */
    fun obtainPlayerWindow(host: Host): PlayerWindowView {
        val rootView: FrameLayout =
            host.activity.findViewById(android.R.id.content)
        var windowViewerWindowView =
            rootView.findViewById<PlayerWindowView>(R.id.fin_applet_player_window)
        if (windowViewerWindowView == null) {
            windowViewerWindowView = PlayerWindowView(host)
            windowViewerWindowView.id = R.id.fin_applet_player_window
            rootView.addView(
                windowViewerWindowView,
                FrameLayout.LayoutParams(-1, -1)
            )
        }
        return windowViewerWindowView
    }

    /**
     * Lets a floating video re-layout after the screen changes, for example after a fullscreen
     * rotation; nothing happens when no video is tracked in pip.
     */
    fun pipViewScreenChange(host: Host) {
        videoPlayerInPipMode?.let {
            obtainPlayerWindow(host).onScreenChanged()
        }
    }

    fun registerOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        if (fullscreenStateCallbacks.contains(callback)) {
            return
        }
        fullscreenStateCallbacks.add(callback)
    }

    fun registerVideoPlayerContainer(vpc: VideoPlayerContainer) {
        vpcMap.put(vpc.pageCoreId, vpc)
    }

    /**
     * direction -1 lets VideoPlayerUtils pick the orientation from the context, 90 gives landscape
     * and -90 reverse landscape; any other value, such as 0, gives portrait.
     */
    fun startFullscreenMode(host: Host, pageId: Int, playerId: String, direction: Int = -1) {
        val activity = host.activity
        // The orientation is saved only when this page and player are not already fullscreen. If a
        // portrait page requests fullscreen twice, the second call would otherwise save landscape
        // as the orientation to restore.
        if (!isInFullscreenMode(pageId, playerId)) {
            notFullscreenOrientation = activity.requestedOrientation
        }
        val oldOrientation = activity.requestedOrientation
        val systemUiVisibility = activity.window.decorView.systemUiVisibility
        // layoutInDisplayCutoutMode exists only from API 28, so older devices record 0.
        val cutoutMode = if (Build.VERSION.SDK_INT >= 28) {
            activity.window.attributes.layoutInDisplayCutoutMode
        } else {
            0
        }
        val fullscreenInfo = PendingFullscreenInfo(
            pageId,
            playerId,
            true,
            oldOrientation,
            systemUiVisibility,
            cutoutMode
        )
        // The info is stored before the asynchronous lookup, so a stop that arrives first clears
        // pendingFullscreen and the callback below returns early.
        pendingFullscreenInfo = fullscreenInfo
        PlayerServiceManager.obtainPlayerContext(host.appId, pageId, playerId) { playerContext ->
            // Fullscreen may have been stopped before the lookup completed.
            if (!fullscreenInfo.pendingFullscreen) return@obtainPlayerContext
            val windowViewerWindowView = obtainPlayerWindow(host)
            activity.requestedOrientation = when (direction) {
                -1 -> VideoPlayerUtils.resolveOrientation(playerContext)
                90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // The overlay's fullscreen player is made to match whether the context's current
            // player is fullscreen, and setSameLayer and setFullscreen are called only when the
            // two differ.
            val videoPlayer = windowViewerWindowView.getFullscreenVideoPlayer()
            val isNewContextFullScreen =
                if (playerContext.getVideoPlayer()?.isFullscreen() == true) true else false
            if (videoPlayer.isFullscreen() != isNewContextFullScreen) {
                videoPlayer.setSameLayer(isNewContextFullScreen)
                videoPlayer.setFullscreen(isNewContextFullScreen)
            }
            // From here the context renders into the overlay player; stopFullscreenMode swaps it
            // back to the page's inline player.
            playerContext.setVideoPlayerView(videoPlayer)
            val currentPage = host.currentPage
            if (currentPage != null && currentPage is HostWebView) {
                currentPage.post(StartFullscreenPageRunnable(currentPage))
            }

            // Callbacks receive the overlay player and the orientation that was just requested,
            // not the saved one.
            fullscreenStateCallbacks.invokeAll {
                it.onFullscreenStateChanged(
                    pageId,
                    videoPlayer,
                    playerId,
                    true,
                    activity.requestedOrientation
                )
            }
            pipViewScreenChange(host)
        }
    }

    /**
     * Returns when the overlay already shows a live player. The rectangle is the view's offset
     * from the content root plus its size: a view at (20, 300) of size 320x180 gives Rect(20, 300,
     * 340, 480). With no view, nothing is attached or tracked.
     */
    fun startLivePlayerPipMode(livePlayerContext: LivePlayerController, pauseFirst: Boolean) {
        val host = livePlayerContext.host
        if (isLivePlayerInPipMode(host)) {
            return
        }
        val windowViewerWindowView = obtainPlayerWindow(host)
        val livePlayerView = livePlayerContext.getView()
        if (livePlayerView != null) {
            val relativePointViewInWindow = livePlayerView.getRelativePositionTo(android.R.id.content)
            val left = relativePointViewInWindow.x
            val top = relativePointViewInWindow.y
            val right = left + livePlayerView.width
            val bottom = top + livePlayerView.height
            val relativePosition = Rect(left, top, right, bottom)
            if (pauseFirst) {
                livePlayerContext.setPaused(true)
            }
            // The service is told about entering pip before the player is attached to the overlay.
            liveComponentNotifyEnterOrLeave(livePlayerContext.host, livePlayerContext.nativeViewId, true)
            windowViewerWindowView.attachLivePlayer(livePlayerContext, relativePosition)
            PlayerWindowManager.livePlayerInPipMode = livePlayerContext
        }
    }

    /**
     * Same flow as startLivePlayerPipMode, applied to the pusher and its view.
     */
    fun startLivePusherPipMode(livePusherContext: LivePusherContext, pauseFirst: Boolean) {
        val host = livePusherContext.host
        if (isLivePusherInPipMode(host)) {
            return
        }
        val windowViewerWindowView = obtainPlayerWindow(host)
        val livePusherView = livePusherContext.getView()
        if (livePusherView != null) {
            val relativePointViewInWindow =
                livePusherView.getRelativePositionTo(android.R.id.content)
            val left = relativePointViewInWindow.x
            val top = relativePointViewInWindow.y
            val right = left + livePusherView.width
            val bottom = top + livePusherView.height
            val relativePosition = Rect(left, top, right, bottom)
            if (pauseFirst) {
                livePusherContext.setPaused(true)
            }
            liveComponentNotifyEnterOrLeave(host, livePusherContext.nativeViewId, true)
            windowViewerWindowView.attachLivePusher(livePusherContext, relativePosition)
            PlayerWindowManager.livePusherInPipMode = livePusherContext
        }
    }

    /**
     * Proceeds only when the context exists, VideoPlayerUtils.checkPlayerState accepts it for 3,
     * and it has a video player. Here pauseFirst sets the pip flag and resolves the source hash
     * instead of pausing, and playback is then started in the overlay.
     */
    fun startVideoPipMode(host: Host, pageId: Int, playerId: String, pauseFirst: Boolean) {
        if (isVideoInPipMode(host)) {
            return
        }
        val windowViewerWindowView = obtainPlayerWindow(host)
        val playerContext =
            PlayerServiceManager.getPlayerContext(
                host.appId,
                pageId,
                playerId
            )
        if (playerContext != null && VideoPlayerUtils.checkPlayerState(
                playerContext,
                3
            )
        ) {
            val videoPlayer = playerContext.getVideoPlayer()
            if (videoPlayer != null) {
                val relativePointViewInWindow =
                    videoPlayer.getRelativePositionTo(android.R.id.content)
                val left = relativePointViewInWindow.x
                val top = relativePointViewInWindow.y
                val right = left + videoPlayer.getWidth()
                val bottom = top + videoPlayer.getHeight()
                val relativePosition = Rect(left, top, right, bottom)
                if (pauseFirst) {
                    playerContext.setPipFlag(true)
                    playerContext.resolveSourceHash()
                }
                videoNotifyEnterOrLeave(host, playerContext, true)
                windowViewerWindowView.attachVideoPlayer(playerContext, relativePosition)
                playerContext.startPlayback(true)
                PlayerWindowManager.videoPlayerInPipMode = playerContext
            }
        }
    }

    /**
     * Returns when no fullscreen request is pending.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    fun stopFullscreenMode(host: Host) {
        val activity = host.activity
        val fullscreenInfo = pendingFullscreenInfo ?: return
        // The info is cleared and its flag lowered first, so a lookup still pending in
        // startFullscreenMode exits without re-entering fullscreen.
        pendingFullscreenInfo = null
        fullscreenInfo.pendingFullscreen = false
        val fullscreenPlayer = obtainPlayerWindow(host).getCurrentVideoPlayer()
        activity.requestedOrientation = notFullscreenOrientation
        // The context is found from the ids of the overlay's current player, while the inline
        // player comes from the container registered for the saved page and player ids.
        val playerContext =
            PlayerServiceManager.getPlayerContext(host.appId, fullscreenPlayer.pageId, fullscreenPlayer.playerId)
        val oldVideoPlayer = vpcMap[fullscreenInfo.pageId].getPlayer(fullscreenInfo.playerId)
        playerContext?.apply {
            this.setVideoPlayerView(oldVideoPlayer)
            this.setLocking(false)
        }

        val currentPage = host.currentPage
        if (currentPage != null && currentPage is HostWebView) {
            // Page visibility is restored on the page's own message queue, after the current call
            // returns.
            currentPage.post {
                currentPage.setPageVisible(true, null)
            }
        }

        // Callbacks get the inline player, fullscreen false and orientation 0.
        fullscreenStateCallbacks.invokeAll {
            it.onFullscreenStateChanged(
                fullscreenInfo.pageId,
                oldVideoPlayer,
                fullscreenInfo.playerId,
                false,
                0
            )
        }
        pipViewScreenChange(host)
    }

    /**
     * If the tracked context reports it is not in pip, the return leaves the function and the
     * field stays set. Only a passed context gets setPipEnabled(true); the tracked one is the one
     * stopped.
     */
    fun stopLivePlayerPipMode(host: Host, livePlayerContext: LivePlayerController? = null) {
        livePlayerInPipMode?.let {
            if (!it.isInPipMode) {
                return
            }
            obtainPlayerWindow(host).stopLivePlayerPip()
            liveComponentNotifyEnterOrLeave(host, it.nativeViewId, false)
            livePlayerContext?.setPipEnabled(true)
        }
        livePlayerInPipMode = null
    }

    fun stopLivePusherPipMode(host: Host, livePusherContext: LivePusherContext, immediate: Boolean) {
        // When not immediate, a StopLivePusherPipModeTask is posted for 500 ms later and no state
        // changes now.
        if (!immediate) {
            MainThreadHandler.get().postDelayed(StopLivePusherPipModeTask(livePusherContext), 500)
            return
        }

        livePusherInPipMode?.let {
            if (!it.isInPipMode) {
                return
            }
            obtainPlayerWindow(host).stopLivePusherPip()
            liveComponentNotifyEnterOrLeave(it.host, it.nativeViewId, false)
            // After the overlay is stopped and the leave event sent, playback stops, and a
            // follow-up runnable is posted for 800 ms later.
            livePusherContext.stopPlayback()
            MainThreadHandler.get().postDelayed(StopLivePusherPipModeInlineRunnable(host, livePusherContext), 800)
        }
        livePusherInPipMode = null
    }

    fun stopVideoPipMode(host: Host) {
        videoPlayerInPipMode?.let {
            // As with the live player, a tracked video that is not in pip returns early and stays
            // tracked.
            if (!it.isInPip()) {
                return
            }
            obtainPlayerWindow(host).stopVideoPip()
            videoNotifyEnterOrLeave(host, it, false)
            if (!it.isPipFlag()) {
                // 重新绑定播放器的 surface
                it.getVideoPlayer()?.setSurfaceCallback { surface ->
                    it.setSurface(surface)
                }
            }
            // The flag is cleared only after the surface decision above, which depends on its old
            // value.
            it.setPipFlag(false)
        }
        videoPlayerInPipMode = null
    }

    /**
     * Returns the same overlay as obtainPlayerWindow, creating it if needed.
     */
    fun takeControl(host: Host): PlayerWindowView {
        return obtainPlayerWindow(host)
    }

    fun unregisterOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        if (!fullscreenStateCallbacks.contains(callback)) {
            return
        }
        fullscreenStateCallbacks.remove(callback)
    }

    fun unregisterVideoPlayerContainer(vpc: VideoPlayerContainer) {
        vpcMap.remove(vpc.pageCoreId)
    }

    fun videoNotifyEnterOrLeave(host: Host, pContext: PlayerContext, entering: Boolean) {
        val type = if (entering) {
            "enter"
        } else {
            "leave"
        }

        val json = JSONObject()
        json.put("type", type)

        // The event name embeds the player id (or its saved alternative) and the type, so each
        // player has its own enter and leave events; the payload carries only the type.
        host.sendToServiceJSBridge("pictureInPictureStatus_${pContext.getPlayerIdOrSavedAlt()}_$type", json.toString(), 0, null)
    }

    /**
     * Fullscreen counts for a player only when the pending info matches both its pageId and its
     * playerId; a different player on the same page gives false.
     */
    fun isInFullscreenMode(pageId: Int, playerId: String): Boolean {
        return isInFullscreenMode() && if (pendingFullscreenInfo?.pageId == pageId) {
            pendingFullscreenInfo?.playerId == playerId
        } else {
            false
        }
    }
}
