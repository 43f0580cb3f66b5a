/*
 * Wraps a player reached through IPlayer, whose calls may throw RemoteException, and connects it
 * to the page's video views and options. Player callbacks arrive on nine Stub objects; each holds
 * its own listener list and re-posts every event to the main thread. setOptions must run first: it
 * stores the page and options that later calls dereference with !!, adds the page event senders,
 * applies the options (which may autoplay) and binds the view. Playback then moves through a
 * numeric state read from iPlayer, setDataSource registers the callbacks once, and release tears
 * everything down. Most forwarding methods do nothing, or return fallback values, while
 * PlayerServiceManager is not ready.
 */
package com.syvonix.lib.applet.media.video.controller

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Patterns
import android.view.Surface
import android.view.View
import android.webkit.URLUtil
import android.widget.FrameLayout
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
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
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.event.BackgroundPlaybackEventSender
import com.syvonix.lib.applet.media.video.event.BufferingEventSender
import com.syvonix.lib.applet.media.video.event.ControlBarsToggleEventSender
import com.syvonix.lib.applet.media.video.event.ErrorEventSender
import com.syvonix.lib.applet.media.video.event.SeekCompleteEventSender
import com.syvonix.lib.applet.media.video.event.StateChangeEventSender
import com.syvonix.lib.applet.media.video.event.TimeUpdateEventSender
import com.syvonix.lib.applet.media.video.server.FinMediaPlayerClient
import com.syvonix.lib.applet.media.video.server.OnPreparedImpl
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.model.autoPauseIfOpenNative
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.toPx
import com.syvonix.lib.applet.modules.ext.dp2pxFloat
import com.syvonix.lib.applet.modules.ext.orFalse
import com.syvonix.lib.applet.modules.ext.orTrue
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.setViewRadius
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.Position
import com.syvonix.lib.applet.page.components.coverview.model.Style
import com.syvonix.lib.applet.cover.view.ICover
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.async
import org.json.JSONObject
import java.lang.reflect.Modifier
import java.util.LinkedList

/**
 * host supplies the activity, the lifecycle registry and the app config; iPlayer receives every
 * forwarded playback call.
 */
class PlayerContext(
    private val host: Host,
    private val iPlayer: IPlayer
) : IPlayerContext {

    private val activity = host.activity

    /**
     * Holds string-keyed boolean flags: danmu active, locking, and the getFlag/putFlag keys such
     * as "isActivityPaused", "autoPlayIfResume" and "autoPlayIfResumeNative". A key that was never
     * put reads as false.
     */
    private val extras = Bundle()

    /**
     * Guards registerCallbacks so the nine Stub objects are set on iPlayer once; release clears it
     * so a later setDataSource registers them again.
     */
    private var callbacksRegistered = false

    private var pageCore: PageCore? = null

    private var options: PlayerOptions? = null

    private var videoPlayer: VideoPlayer? = null

    private var started: Boolean = false

    /**
     * Holds the first positive duration the player reported; resetState sets it back to 0 so a new
     * source is queried again.
     */
    private var cachedDuration = 0

    /**
     * Last bitmap from poster loading or frame extraction, replayed to any poster callback set
     * later.
     */
    private var lastFrame: Bitmap? = null

    /**
     * Source whose frame extraction is running; cleared when that task completes or fails.
     */
    private var lastSrc: String? = null

    private var lastPoster: String? = null

    /**
     * Holds the origin label stored with lastFrame ("poster", "frame" or "m3u8"), not a URL;
     * setPosterCallback replays it with the bitmap.
     */
    private var pendingSrc = ""

    /**
     * Latest surface from the view's surface callback. It is stored even during background
     * playback so that completion, error or "exitBackgroundPlayback" can hand it back through
     * setBackgroundSurface.
     */
    private var surface: Surface? = null

    private var posterCallback: PosterCallback? = null

    /**
     * Renderer frame captured when background playback starts. Views bound during background
     * playback show it, and setBackgroundSurface clears it.
     */
    private var backgroundBitmap: Bitmap? = null

    /**
     * Null until startPlayback sees positive video dimensions, then true only when the height is
     * greater than the width.
     */
    private var landscape: Boolean? = null

    /**
     * Current first-frame extraction task, cancelled when a different source is requested.
     */
    private var frameTask: AsyncTask<*, *, *>? = null

    /**
     * When true, the id getters return the saved ids instead of the live ones, and applyOptions
     * leaves the danmu state as it is.
     */
    private var suppressDanmu: Boolean = false

    /**
     * Returned by getPlayerIdOrSavedAlt instead of getPlayerId while suppressDanmu is set.
     */
    private var savedPlayerId = ""

    /**
     * Returned by getPlayerIdOrSaved instead of getPageId while suppressDanmu is set; -1 until
     * setSavedPosition is called.
     */
    private var savedPosition = -1

    private var pipFlag: Boolean = false

    /**
     * Pairs a playback position with the frame taken when a view was swapped while paused. A later
     * swap at the same position reuses the frame, and the position callback drops the pair once
     * the position differs.
     */
    private var positionFrame: Pair<Int, Bitmap?>? = null

    /**
     * Gates startPip; false until setPipAllowed(true) is called.
     */
    private var pipAllowed: Boolean = false

    /**
     * MD5 of the page path joined with the source, computed only by resolveSourceHash.
     */
    private var sourceHash = ""

    /**
     * Last buffering percent reported by the player; seekTo uses it to limit seeks while offline.
     */
    private var seekLimitPercent = 0

    /**
     * Main-looper handler created lazily for the delayed reload after a "src" change; release
     * cancels its work and drops it.
     */
    private var handler: Handler? = null

    /**
     * Set in setVideoPlayerView from the outgoing view: true when its control bars are hidden or
     * less than half opaque, and true when there was no outgoing view.
     */
    private var controlsHidden: Boolean = true

    fun getPlayerHost(): Host {
        return host
    }

    fun getCoverFlag(): Boolean {
        return controlsHidden
    }

    fun isPipFlag(): Boolean {
        return pipFlag
    }

    fun getRawLandscape(): Boolean? {
        return landscape
    }

    override fun getRawLastFrame(): Bitmap? {
        return lastFrame
    }

    /**
     * Each Stub below receives one kind of player callback and owns the listeners for that kind.
     * notifyListeners posts the fan-out to the main thread, so listeners do not run inside the
     * callback itself.
     */
    private val stateListeners = object : OnStateChangeCallback.Stub() {
        val listeners = LinkedList<IPlayerContext.StateListener>()

        override fun onStateChanged(player: IPlayer?, state: Int) {
            notifyListeners(listeners) { it.onStateChanged(this@PlayerContext, state) }
        }
    }

    private val positionListeners = object : OnPositionChangeCallback.Stub() {
        val listeners = LinkedList<IPlayerContext.TimeUpdateListener>()

        override fun onPositionChanged(player: IPlayer?, position: Int, duration: Int) {
            // The cached paused frame stays valid only while the reported position equals the one
            // it was captured at; any other position discards it.
            if (positionFrame != null) {
                val frame = positionFrame
                if (frame == null || frame.first != position) {
                    positionFrame = null
                }
            }
            notifyListeners(listeners) { it.onTimeUpdate(this@PlayerContext, position, duration) }
        }
    }

    private val backgroundListeners = object : OnBackgroundPlaybackListener.Stub() {
        val listeners = LinkedList<IPlayerContext.BackgroundListener>()

        override fun onBackgroundPlaybackChanged(player: IPlayer?, inBackground: Boolean) {
            notifyListeners(listeners) {
                // backgroundBitmap may already be null here when background playback is ending,
                // because setBackgroundSurface clears it first.
                it.onBackgroundPlayback(this@PlayerContext, inBackground, backgroundBitmap)
            }
        }
    }

    private val preparedListeners = object : OnPreparedListener.Stub() {
        val listeners = LinkedList<IPlayerContext.PreparedListener>()

        override fun onPrepared(player: IPlayer?) {
            notifyListeners(listeners) { it.onPrepared(this@PlayerContext) }
        }
    }

    private val infoListeners = object : OnInfoListener.Stub() {
        val listeners = LinkedList<IPlayerContext.InfoListener>()

        override fun onInfo(player: IPlayer?, what: Int, extra: Int): Boolean {
            notifyListeners(listeners) { it.onInfo(this@PlayerContext, what, extra) }
            return true
        }
    }

    private val bufferingListeners = object : OnBufferingUpdateListener.Stub() {
        val listeners = LinkedList<IPlayerContext.BufferListener>()

        override fun onBufferingUpdate(player: IPlayer?, percent: Int) {
            // Stored before notifying, so seekTo sees the newest buffered percent.
            seekLimitPercent = percent
            notifyListeners(listeners) { it.onBufferingUpdate(this@PlayerContext, percent) }
        }
    }

    private val seekListeners = object : OnSeekCompleteListener.Stub() {
        val listeners = LinkedList<IPlayerContext.SeekListener>()

        override fun onSeekComplete(player: IPlayer?) {
            notifyListeners(listeners) { it.onSeekComplete(this@PlayerContext) }
        }
    }

    private val completionListeners = object : OnCompletionListener.Stub() {
        val listeners = LinkedList<IPlayerContext.CompletionListener>()

        override fun onCompletion(player: IPlayer?) {
            // Hands the stored surface back, which also ends background playback and clears
            // backgroundBitmap, before listeners learn of completion.
            setBackgroundSurface(surface)
            notifyListeners(listeners) { it.onCompletion(this@PlayerContext) }
        }
    }

    private val errorListeners = object : OnErrorListener.Stub() {
        val listeners = LinkedList<IPlayerContext.ErrorListener>()

        override fun onError(player: IPlayer?, what: Int, extra: Int): Boolean {
            // Same surface hand-back as on completion; listeners get the two codes plus a message
            // built from them, e.g. what=1, extra=-19 gives "error(what=1, extra=-19)".
            setBackgroundSurface(surface)
            notifyListeners(listeners) {
                it.onError(this@PlayerContext, what, extra, "error(what=$what, extra=$extra)")
            }
            return true
        }
    }

    /**
     * Added in setOptions and removed in release; it forwards host pause and resume to the
     * player's video view.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onPause() {
            pauseVideoView()
        }

        override fun onResume() {
            resumeVideoView()
        }
    }

    fun isDanmuActive(): Boolean {
        return extras.getBoolean(EXTRA_IS_DANMU_ACTIVE)
    }

    /**
     * The flag lives in extras and not in the view, so setVideoPlayerView can apply it again to
     * each new view.
     */
    fun setDanmuActive(active: Boolean) {
        extras.putBoolean(EXTRA_IS_DANMU_ACTIVE, active)
        videoPlayer?.setDanmuEnable(active)
    }

    fun isLocking(): Boolean {
        return extras.getBoolean(EXTRA_IS_LOCKING)
    }

    fun setLocking(mode: Boolean) {
        extras.putBoolean(EXTRA_IS_LOCKING, mode)
    }

    fun isSuppressDanmu(): Boolean {
        return suppressDanmu
    }

    fun setSuppressDanmu(suppressDanmu: Boolean) {
        this.suppressDanmu = suppressDanmu
    }

    fun getPageCore(): PageCore? {
        return pageCore
    }

    fun getIPlayer(): IPlayer {
        return iPlayer
    }

    fun getOptions(): PlayerOptions? {
        return options
    }

    /**
     * Like most methods that forward to iPlayer, this silently does nothing while
     * PlayerServiceManager is not ready.
     */
    override fun setMuted(muted: Boolean) {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.setMuted(muted)
    }

    /**
     * With suppressDanmu set, the saved ids are checked instead of the live ones.
     */
    fun isFullscreen(): Boolean {
        return PlayerWindowManager.isInFullscreenMode(
            getPlayerIdOrSaved(),
            getPlayerIdOrSavedAlt()
        )
    }

    fun isInPip(): Boolean {
        return PlayerWindowManager.isVideoInPipMode(host)
    }

    @Throws(RemoteException::class)
    override fun setPlaybackRate(rate: Float) {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.setPlaybackSpeed(rate)
    }

    override fun setLooping(looping: Boolean) {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.setLooping(looping)
    }

    /**
     * A poster that matches as a web URL is passed as is; any other poster is resolved to an
     * absolute local path through the app config; a null poster becomes an empty string.
     */
    override fun setPlaybackInfo(title: String?, poster: String?, duration: Int) {
        if (!PlayerServiceManager.isReady()) return
        val src: String
        if (poster != null) {
            src = if (Patterns.WEB_URL.matcher(poster).matches()) {
                poster
            } else {
                host.appConfig.getLocalFileAbsolutePath(activity, poster)
            }
        } else {
            src = ""
        }
        iPlayer.setPlaybackInfo(title, src, duration)
    }

    /**
     * After the add, the listener is called right away, on the calling thread, with the current
     * state, so it starts in sync. A duplicate add is ignored but still gets this initial call.
     */
    override fun addStateListener(callback: IPlayerContext.StateListener) {
        if (!PlayerServiceManager.isReady()) return
        addListener(callback, stateListeners.listeners)
        callback.onStateChanged(this, getState())
    }

    override fun removeStateListener(callback: IPlayerContext.StateListener) {
        if (!PlayerServiceManager.isReady()) return
        removeListener(callback, stateListeners.listeners)
    }

    override fun addPositionListener(callback: IPlayerContext.TimeUpdateListener) {
        if (!PlayerServiceManager.isReady()) return
        addListener(callback, positionListeners.listeners)
        // Primes the new listener with the current position and duration; getDuration may return
        // the fallback 1 when nothing is cached and the service is not ready.
        callback.onTimeUpdate(this, getCurrentPosition(), getDuration())
    }

    override fun removePositionListener(callback: IPlayerContext.TimeUpdateListener) {
        if (!PlayerServiceManager.isReady()) return
        removeListener(callback, positionListeners.listeners)
    }

    override fun addBackgroundListener(callback: IPlayerContext.BackgroundListener) {
        if (!PlayerServiceManager.isReady()) return
        addListener(callback, backgroundListeners.listeners)
        // Primes the new listener with the current background state and the captured frame, if
        // any.
        callback.onBackgroundPlayback(this, isInBackgroundPlayback(), backgroundBitmap)
    }

    override fun removeBackgroundListener(callback: IPlayerContext.BackgroundListener) {
        if (!PlayerServiceManager.isReady()) return
        removeListener(callback, backgroundListeners.listeners)
    }

    override fun addErrorListener(listener: IPlayerContext.ErrorListener) {
        if (!PlayerServiceManager.isReady()) return
        addListener(listener, errorListeners.listeners)
    }

    override fun removeErrorListener(listener: IPlayerContext.ErrorListener) {
        if (!PlayerServiceManager.isReady()) return
        removeListener(listener, errorListeners.listeners)
    }

    /**
     * This overload takes buffering listeners and, unlike the state, position and background adds,
     * sends no initial value.
     */
    override fun addListener(callback: IPlayerContext.BufferListener) {
        if (!PlayerServiceManager.isReady()) return
        addListener(callback, bufferingListeners.listeners)
    }

    override fun removeListener(callback: IPlayerContext.BufferListener) {
        if (!PlayerServiceManager.isReady()) return
        removeListener(callback, bufferingListeners.listeners)
    }

    override fun addInfoListener(listener: IPlayerContext.InfoListener) {
        if (!PlayerServiceManager.isReady()) return
        addListener(listener, infoListeners.listeners)
    }

    override fun removeInfoListener(listener: IPlayerContext.InfoListener) {
        if (!PlayerServiceManager.isReady()) return
        removeListener(listener, infoListeners.listeners)
    }

    override fun addSeekListener(seekListener: IPlayerContext.SeekListener) {
        if (!PlayerServiceManager.isReady()) return
        addListener(seekListener, seekListeners.listeners)
    }

    override fun removeSeekListener(seekListener: IPlayerContext.SeekListener) {
        if (!PlayerServiceManager.isReady()) return
        removeListener(seekListener, seekListeners.listeners)
    }

    /**
     * Null listeners and listeners already in the list (by equals) are ignored, so adding the same
     * one twice leaves a single entry.
     */
    private fun <T> addListener(listener: T?, list: MutableList<T>) {
        if (listener != null && !list.contains(listener)) {
            list.add(listener)
        }
    }

    private fun <T> removeListener(listener: T?, list: MutableList<T>) {
        if (listener != null && list.contains(listener)) {
            list.remove(listener)
        }
    }

    // Listeners are invoked on the main thread
    private fun <T> notifyListeners(list: List<T>, action: (T) -> Unit) {
        // The whole list is handed to one ListDispatchRunnable, which runs the action for its
        // listeners when the posted task runs.
        MainThreadHandler.get().post(ListDispatchRunnable(list, action))
    }

    /**
     * A RemoteException is printed and swallowed, so lifecycle forwarding never throws to the
     * host.
     */
    override fun resumeVideoView() {
        if (!PlayerServiceManager.isReady()) return
        try {
            iPlayer.onVideoViewResume()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun pauseVideoView() {
        if (!PlayerServiceManager.isReady()) return
        try {
            iPlayer.onVideoViewPause()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun getVideoPlayer(): VideoPlayer? {
        return videoPlayer
    }

    fun setVideoPlayer(videoPlayer: VideoPlayer?) {
        this.videoPlayer = videoPlayer
    }

    fun clearVideoPlayer() {
        videoPlayer = null
    }

    /**
     * Requires options.videoPlayerId to equal this context's player id (the saved one while
     * suppressDanmu is set) and throws IllegalArgumentException otherwise. pageCore and options
     * are stored first because the event senders, applyOptions and setVideoPlayerView all read
     * them.
     */
    fun setOptions(pageCore: PageCore, videoPlayer: VideoPlayer, options: PlayerOptions) {
        if (getPlayerIdOrSavedAlt() != options.videoPlayerId) {
            throw IllegalArgumentException("No my(playerId=${getPlayerId()}) PlayerOptions(playerId=${options.videoPlayerId})")
        }

        this.pageCore = pageCore
        this.options = options

        host.lifecycleRegistry.addObserver(lifecycleObserver)
        // The page event senders are attached only if the service is ready; each add method
        // returns early otherwise.
        addStateListener(StateChangeEventSender(pageCore))
        addPositionListener(TimeUpdateEventSender(pageCore))
        addListener(BufferingEventSender(pageCore))
        addErrorListener(ErrorEventSender(pageCore))
        addSeekListener(SeekCompleteEventSender(pageCore))
        addBackgroundListener(BackgroundPlaybackEventSender(pageCore))
        // applyOptions pushes loop, mute, danmu and playback info and ends in autoPlay, so
        // playback may start before the view is bound below.
        applyOptions()

        setVideoPlayerView(videoPlayer)
    }

    /**
     * Swaps the view that shows this player: cover views move across, the old view is released,
     * and the new one is bound with a starting frame. That frame is backgroundBitmap during
     * background playback, the old view's frame while paused, and none otherwise. Example: old
     * bars visible at alpha 0.3 give controlsHidden = true.
     */
    fun setVideoPlayerView(newVideoPlayer: VideoPlayer) {
        val barsHidden = videoPlayer?.getControllerView()?.isControlBarsHidden() ?: true
        val barsAlpha = videoPlayer?.getControllerView()?.controlBarsAlpha ?: 0F
        controlsHidden = barsHidden || barsAlpha < 0.5F
        addCover(newVideoPlayer)
        // Despite its name, seekTo here records whether the player is paused, and it decides
        // whether the old frame is kept.
        val seekTo = isPaused()
        var lastFrame: Bitmap? = null
        val oldPlayer = videoPlayer
        if (oldPlayer != null) {
            // release returns the old view's last frame, which is used when paused.
            lastFrame = oldPlayer.release()
            setPosterCallback(null)
            oldPlayer.getControllerView().setOnControlBarsToggleListener(null)
            // When paused, a frame cached for the same position is reused so repeated swaps show
            // the same bitmap. Example: paused at 12000 ms, the first swap stores (12000, bmp) and
            // a second swap without moving reuses bmp.
            if (seekTo) {
                val frame = positionFrame
                if (frame != null && frame.first == getCurrentPosition()) {
                    lastFrame = frame.second
                } else {
                    positionFrame = getCurrentPosition() to lastFrame
                }
            } else {
                lastFrame = null
            }
        }
        val pageId = getPlayerIdOrSaved()
        val playerId = getPlayerIdOrSavedAlt()
        // Background playback overrides the paused frame, because the view has no live frame then;
        // when not paused no frame is used.
        if (isInBackgroundPlayback()) {
            lastFrame = backgroundBitmap
        } else if (!seekTo) {
            lastFrame = null
        }
        newVideoPlayer.bind(pageId, playerId, lastFrame)
        // During background playback the surface is only remembered; setBackgroundSurface passes
        // it to the player later.
        newVideoPlayer.setSurfaceCallback {
            if (!isInBackgroundPlayback()) {
                setSurface(it)
            }
            surface = it
        }
        // Throws NullPointerException if setOptions has not stored options yet; pageCore below has
        // the same requirement.
        val fitMode = options!!.fitMode
        newVideoPlayer.getControllerView().apply {
            setOnControlBarsToggleListener(ControlBarsToggleEventSender(pageCore!!))
            setObjectFitMode(fitMode)
        }
        setPosterCallback(newVideoPlayer.getControllerView())
        newVideoPlayer.getRenderer().apply {
            // The renderer gets the current video size so it can apply the fit mode; this is 0x0
            // while the service is not ready.
            setVideoSize(getVideoWidth(), getVideoHeight())
            setObjectFitMode(fitMode)
        }
        newVideoPlayer.setDanmuEnable(isDanmuActive())
        // The field changes only after the new view is set up; earlier reads of videoPlayer in
        // this method refer to the old view.
        videoPlayer = newVideoPlayer

        // While paused, a seek to the current position is sent after the new view is in place;
        // seekTo drops it in states 0, 1, 2, 6 and -1.
        if (isPaused()) {
            seekTo(getCurrentPosition())
        }
    }

    // Moves the cover views of the current player onto the new one
    private fun addCover(videoPlayer: VideoPlayer) {
        val player = this.videoPlayer ?: return
        val covers = arrayListOf<View>()
        for (index in 0 until player.childCount) {
            val child = player.getChildAt(index)
            if (child is ICover<*>) {
                covers.add(child)
            }
        }
        covers.forEach { child ->
            val params = child.layoutParams
            player.removeView(child)
            videoPlayer.addView(child, params)
        }
    }

    /**
     * Runs one page command named by "type"; unknown types are ignored, and a missing "type" makes
     * getString throw JSONException. Commands are gated by state: "stop" unless -1, "pause" only
     * in 4, "seek" only in 3 to 7.
     */
    fun handleJson(json: JSONObject) {
        when (json.getString("type")) {
            "play" -> startPlaybackWithContext(activity)
            "stop" -> if (getState() != -1) {
                stopPlayback()
                resetPlayer()
            }
            "pause" -> if (getState() == 4) {
                pausePlayback()
            }
            "seek" -> if (getState() in 3..7) {
                // The page gives the position in seconds and the player takes milliseconds, e.g.
                // 12 becomes 12000.
                seekTo(json.getInt("position") * 1000)
            }
            "sendDanmu" -> {
                val text = json.getString("text")
                val color = json.getString("color")
                videoPlayer?.sendDanmu(text, color)
            }
            "playbackRate" -> setPlaybackRate(json.getDouble("rate").toFloat())
            "exitFullScreen" -> exitFullscreen()
            "requestFullScreen" -> {
                var direction = json.optInt("direction", -1)
                if (direction == -1) {
                    // Without a direction, the code picks 90 when no dimensions are known or the
                    // width exceeds the height, else 0. Example: 1920x1080 gives 90 and 720x1280
                    // gives 0.
                    direction = if (getVideoWidth() == 0 && getVideoHeight() == 0 || getVideoWidth() > getVideoHeight()) 90 else 0
                }
                startFullscreen(direction)
            }
            "requestBackgroundPlayback" -> startBackgroundPlayback()
            "exitBackgroundPlayback" -> setBackgroundSurface(surface)
        }
    }

    /**
     * Seeks are dropped in states 0, 1, 2, 6 and -1. For a network source while offline, a seek
     * past the buffered share is dropped too. Example: duration 200000 at 40% buffered gives a
     * limit of 80000, so 90000 is refused; at 0% no limit applies.
     */
    override fun seekTo(msec: Int) {
        if (!PlayerServiceManager.isReady()) return
        if (getState() in listOf(0, 1, 2, 6, -1)) {
            return
        }
        if (URLUtil.isNetworkUrl(options?.src) && !NetworkUtils.isNetworkConnected(activity) &&
            seekLimitPercent > 0 && msec > getDuration() * seekLimitPercent / 100
        ) {
            FLog.d(TAG, "seekTo $msec returned")
            return
        }

        iPlayer.seekTo(msec)
    }

    /**
     * Targets at or past the duration wrap to the start, e.g. duration 60000 with 60000 seeks to
     * 0.
     */
    private fun seekClamped(msec: Int) {
        if (msec >= getDuration()) {
            seekTo(0)
        } else {
            seekTo(msec)
        }
    }

    override fun getCurrentPosition(): Int {
        if (!PlayerServiceManager.isReady()) return 0
        return iPlayer.currentPosition
    }

    /**
     * A positive duration is cached and returned from then on, even when the service is down. With
     * nothing cached and the service not ready, 1 is returned, not 0. Non-positive player values
     * are returned but not cached, so the player is asked again next time.
     */
    override fun getDuration(): Int {
        if (cachedDuration > 0) {
            return cachedDuration
        }
        if (!PlayerServiceManager.isReady()) return 1
        val duration = iPlayer.duration
        if (duration > 0) {
            cachedDuration = duration
        }
        return duration
    }

    override fun getVideoHeight(): Int {
        if (!PlayerServiceManager.isReady()) return 0
        return iPlayer.videoHeight
    }

    override fun getVideoWidth(): Int {
        if (!PlayerServiceManager.isReady()) return 0
        return iPlayer.videoWidth
    }

    override fun isPlaying(): Boolean {
        if (!PlayerServiceManager.isReady()) return false
        return iPlayer.isPlaying
    }

    override fun isMuted(): Boolean {
        if (!PlayerServiceManager.isReady()) return false
        return iPlayer.isMuted
    }

    override fun isInBackgroundPlayback(): Boolean {
        if (!PlayerServiceManager.isReady()) return false
        return iPlayer.isInBackgroundPlayback
    }

    override fun isPaused(): Boolean {
        if (!PlayerServiceManager.isReady()) return false
        return iPlayer.isPaused
    }

    override fun getPageId(): Int {
        if (!PlayerServiceManager.isReady()) return -1
        return iPlayer.pageId
    }

    override fun getPlayerId(): String {
        if (!PlayerServiceManager.isReady()) return ""
        return iPlayer.playerId
    }

    override fun getTag(): String {
        if (!PlayerServiceManager.isReady()) return ""
        return iPlayer.tag
    }

    fun getSourceHash(): String {
        return sourceHash
    }

    fun resolveSourceHash() {
        // A null pageCore or options becomes the text "null" in the hashed string, because of
        // Kotlin's nullable String plus.
        sourceHash = MD5Utils.getMD5String(pageCore?.path + options?.src)
    }

    override fun getState(): Int {
        if (!PlayerServiceManager.isReady()) return -1
        return iPlayer.state
    }

    override fun startBackgroundPlayback() {
        if (!PlayerServiceManager.isReady()) return
        // The frame is captured before the switch so background listeners and later bound views
        // have a picture to show.
        backgroundBitmap = videoPlayer?.getRenderer()?.getFrame()
        iPlayer.startBackgroundPlayback()
    }

    override fun stopPlayback() {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.stop()
    }

    override fun pausePlayback() {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.pause()
    }

    /**
     * Tears down this context; while the service is not ready it returns at once and clears
     * nothing. The observer and any pending "src" reload go first, then views, listener lists and
     * cached state; iPlayer is released last, and the callback flag is reset so a later
     * setDataSource registers again.
     */
    override fun release() {
        if (!PlayerServiceManager.isReady()) return
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
        handler?.removeCallbacksAndMessages(null)
        handler = null
        videoPlayer?.release()
        stateListeners.listeners.clear()
        positionListeners.listeners.clear()
        backgroundListeners.listeners.clear()
        preparedListeners.listeners.clear()
        infoListeners.listeners.clear()
        seekListeners.listeners.clear()
        bufferingListeners.listeners.clear()
        completionListeners.listeners.clear()
        errorListeners.listeners.clear()
        pageCore = null
        options = null
        videoPlayer = null
        lastFrame = null
        backgroundBitmap = null
        landscape = null
        positionFrame = null
        iPlayer.release()
        callbacksRegistered = false
    }

    /**
     * Clears per-source state before a new source autoplays; lastSrc, positionFrame and the
     * listeners are kept.
     */
    fun resetState() {
        lastFrame = null
        pendingSrc = ""
        cachedDuration = 0
        started = false
        landscape = null
        videoPlayer?.apply {
            getControllerView().reset()
            getRenderer().reset()
        }
    }

    /**
     * Merges the new options into the current ones and dispatches each changed field. Then it
     * pushes the merged options to the controller view and calls onComplete. When no options are
     * stored yet, nothing merges and onComplete is never called.
     */
    fun prepareOptions(options: PlayerOptions, onComplete: () -> Unit) {
        mergeOptions(options, { valueName, value ->
            dispatchOptionsValueChanged(valueName, value)
        }, { _, optionsAfterMerge ->
            getVideoPlayer()?.getControllerView()?.updateOptions(optionsAfterMerge)
            onComplete()
        })
    }

    // Copies every changed non-final field of the new options into the current ones
    private fun mergeOptions(
        options: PlayerOptions,
        onValueChanged: (String, Any) -> Unit,
        onMerged: ((Int, PlayerOptions) -> Unit)?
    ) {
        // Null values in the new options never overwrite current ones; comparison uses equals.
        // When src changes and the new options carry no initialTime, the old initialTime is copied
        // in first. Example: current src "a", initialTime 30; new src "b", initialTime null, so 30
        // is copied and then re-dispatched.
        val current = this.options ?: return
        if (options.src != null && options.src != current.src &&
            options.initialTime == null && current.initialTime != null
        ) {
            options.initialTime = current.initialTime
        }
        val declaredFields = PlayerOptions::class.java.declaredFields
        var valuesMerged = 0
        for (field in declaredFields) {
            if (!Modifier.isFinal(field.modifiers)) {
                field.isAccessible = true
                val newValue = field.get(options)
                val oldValue = field.get(current)
                // Because && binds tighter than ||, a non-null initialTime is always copied and
                // dispatched, even when unchanged; any other field only when it is non-null and
                // differs.
                if (field.name == "initialTime" && newValue != null || newValue != null && newValue != oldValue) {
                    field.set(current, newValue)
                    onValueChanged(field.name, newValue)
                    valuesMerged++
                }
                // Field iteration order is whatever getDeclaredFields returns, so dispatch order
                // is not guaranteed; onMerged receives the count of copied fields.
                field.isAccessible = false
            }
        }
        onMerged?.invoke(valuesMerged, current)
    }

    /**
     * Sets all nine Stub objects on iPlayer once per registration cycle; setDataSource calls it
     * right after the source is set.
     */
    private fun registerCallbacks() {
        if (!callbacksRegistered) {
            iPlayer.apply {
                setOnStateChangeCallback(stateListeners)
                setOnPositionChangeCallback(positionListeners)
                setOnBackgroundPlaybackListener(backgroundListeners)
                setOnPreparedListener(preparedListeners)
                setOnInfoListener(infoListeners)
                setOnBufferingUpdateListener(bufferingListeners)
                setOnSeekCompleteListener(seekListeners)
                setOnCompletionListener(completionListeners)
                setOnErrorListener(errorListeners)
            }
            callbacksRegistered = true
        }
    }

    /**
     * A new callback immediately gets the last bitmap and its origin label, if any; null detaches
     * the current one.
     */
    fun setPosterCallback(callback: PosterCallback?) {
        posterCallback = callback
        val frame = lastFrame
        if (frame != null && callback != null) {
            callback.onPosterLoaded(frame, pendingSrc)
        }
    }

    /**
     * Order matters: source first, callbacks next, then the poster or first frame, which may
     * replay to the poster callback.
     */
    override fun setDataSource(src: String?) {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.setDataSource(src)
        registerCallbacks()
        loadPoster(src)
    }

    override fun prepareAsync(callback: PrepareCallback?) {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.prepareAsyncWithCallback(callback)
    }

    /**
     * Errors raised here use -1 for both codes; a null message becomes an empty string.
     */
    override fun notifyError(message: String?) {
        notifyListeners(errorListeners.listeners) {
            it.onError(this, -1, -1, message ?: "")
        }
    }

    fun getFlag(key: String?): Boolean {
        return extras.getBoolean(key)
    }

    fun putFlag(key: String?, value: Boolean) {
        extras.putBoolean(key, value)
    }

    fun isStarted(): Boolean {
        return started
    }

    /**
     * Moves playback forward one state at a time and calls itself again once a step finishes.
     * States 0, -1 and 8 resolve and set the source; 1 and 6 prepare; 3 applies initialTime and
     * starts; 5 starts; 7 rebinds the surface and prepares. Other states do nothing. getSource
     * needs pageCore set by setOptions.
     */
    fun startPlaybackWithContext(context: Context) {
        if (!PlayerServiceManager.isReady()) return
        val options = options ?: return
        when (getState()) {
            0, -1, 8 -> options.getSource(pageCore!!) { src ->
                setDataSource(src)
                startPlaybackWithContext(context)
            }
            1, 6 -> prepareAsync(object : OnPreparedImpl() {
                override fun onPreparedAtMainThread() {
                    startPlaybackWithContext(context)
                }
            })
            3 -> {
                options.getInitialTimeInMillSeconds { initialTimeInMillSeconds ->
                    if (initialTimeInMillSeconds > 0 && initialTimeInMillSeconds < getDuration()) {
                        seekClamped(initialTimeInMillSeconds)
                    }
                    true
                }
                startPlayback(false)
            }
            5 -> {
                startPlayback(false)
            }
            7 -> {
                videoPlayer?.setSurfaceCallback {
                    setSurface(it)
                }
                prepareAsync(object : OnPreparedImpl() {
                    override fun onPreparedAtMainThread() {
                        startPlaybackWithContext(context)
                    }
                })
            }
        }
    }

    /**
     * Starts playback only when options.autoplay is true, handling each state differently. State 2
     * is ignored, 0 loads and prepares first, 5 and 7 start directly, 3 applies initialTime then
     * starts, and 6 resets and retries.
     */
    fun autoPlay() {
        if (!PlayerServiceManager.isReady()) return
        if (getState() == 2) {
            // ignore
            return
        }
        val options = options ?: return
        val autoplay = options.autoplay == true
        // Checks autoplay itself, so reaching this action with autoplay false does nothing.
        val startPlaybackAction = {
            if (autoplay) {
                options.getInitialTimeInMillSeconds { initialTimeInMillSeconds ->
                    if (initialTimeInMillSeconds > 0 && initialTimeInMillSeconds < getDuration()) {
                        seekClamped(initialTimeInMillSeconds)
                    }
                    true
                }
                startPlayback(false)
            }
        }

        if (getState() == 0) {
            options.getSource(pageCore!!) { src ->
                setDataSource(src)
                prepareAsync(object : OnPreparedImpl() {
                    override fun onPreparedAtMainThread() {
                        // After preparing, start is held back when the activity is flagged paused
                        // and autoPauseIfOpenNative holds for the options.
                        if (getFlag("isActivityPaused") && autoPauseIfOpenNative(this@PlayerContext.options)) {
                            return
                        }

                        // A hidden page, or an earlier deferral, sets "autoPlayIfResume" and
                        // waits, unless autoPauseIfNavigate is explicitly false; a null value
                        // counts as true.
                        if (getFlag("autoPlayIfResume") ||
                            pageCore?.videoPlayerContainer?.isPageHidden().orFalse()
                        ) {
                            if (this@PlayerContext.options?.autoPauseIfNavigate.orTrue()) {
                                putFlag("autoPlayIfResume", true)
                                return
                            }
                        }

                        // Outside background playback, a host below RESUMED defers the start
                        // through "autoPlayIfResumeNative".
                        if (!isInBackgroundPlayback() && !getPlayerHost().lifecycleRegistry.currentState
                                .isAtLeast(Lifecycle.State.RESUMED)
                        ) {
                            putFlag("autoPlayIfResumeNative", true)
                            return
                        }
                        startPlaybackAction()
                    }
                })
            }
        } else if (getState() in listOf(5, 7)) {
            if (autoplay) startPlayback(false)
        } else if (getState() == 3) {
            startPlaybackAction()
        } else if (getState() == 6) {
            // State 6 is reset, and autoPlay runs again on the state the reset leaves.
            resetPlayer()
            autoPlay()
        }
    }

    override fun resetPlayer() {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.reset()
        if (FinMediaPlayerClient.hasIjkPlayer()) {
            // 需要重新绑定surface
            videoPlayer?.setSurfaceCallback {
                setSurface(it)
            }
        }
    }

    /**
     * The player starts before the surface callback is registered again, unless reset is true.
     * started is set and landscape is recorded once both dimensions are positive, e.g. 1080x1920
     * gives true.
     */
    override fun startPlayback(reset: Boolean) {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.start()
        if (!reset) {
            videoPlayer?.setSurfaceCallback {
                setSurface(it)
            }
        }
        started = true
        if (getVideoWidth() > 0 && getVideoHeight() > 0) {
            landscape = getVideoHeight() > getVideoWidth()
        }
    }

    fun exitPip() {
        PlayerWindowManager.stopVideoPipMode(host)
    }

    fun setPipAllowed(pipAllowed: Boolean) {
        this.pipAllowed = pipAllowed
    }

    fun setPipFlag(pipFlag: Boolean) {
        this.pipFlag = pipFlag
    }

    fun getPlayerIdOrSaved(fullscreen: Boolean = true): Int {
        // The fullscreen argument defaults to true; only with it and suppressDanmu both true are
        // the saved values used, e.g. savedPosition 5 is returned instead of the live page id.
        return if (fullscreen && suppressDanmu) {
            savedPosition
        } else {
            getPageId()
        }
    }

    fun getPlayerIdOrSavedAlt(fullscreen: Boolean = true): String {
        return if (fullscreen && suppressDanmu) {
            savedPlayerId
        } else {
            getPlayerId()
        }
    }

    fun setSavedPosition(position: Int) {
        savedPosition = position
    }

    fun setSavedPlayerId(playerId: String) {
        savedPlayerId = playerId
    }

    private fun setAutoRotation(autoRotation: Boolean) {
    }

    fun startPip(mode: Boolean = true) {
        // Does nothing until setPipAllowed(true) has been called.
        if (!pipAllowed) return
        PlayerWindowManager.startVideoPipMode(
            host,
            getPlayerIdOrSaved(),
            getPlayerIdOrSavedAlt(),
            mode
        )
    }

    fun closePip() {
        PlayerWindowManager.closeVideoPipMode(host)
    }

    fun setVideoPlayerFrame(degree: Int) {
        videoPlayer?.getRenderer()?.setCurrentRotation(degree)
    }

    fun exitFullscreen() {
        PlayerWindowManager.stopFullscreenMode(host)
    }

    fun startFullscreen(direction: Int = -1) {
        PlayerWindowManager.startFullscreenMode(
            host,
            getPlayerIdOrSaved(),
            getPlayerIdOrSavedAlt(),
            direction
        )
    }

    fun setPlayerCallback(callback: () -> Unit) {
        videoPlayer?.setPlayerCallback(callback)
    }

    private fun loadPoster(src: String?) {
        // Each result goes to the current poster callback and is kept in lastFrame and pendingSrc
        // for replay.
        prepareFrameOrPoster(src) { bitmap, from ->
            posterCallback?.onPosterLoaded(bitmap, from)
            lastFrame = bitmap
            pendingSrc = from
        }
    }

    // Loads the poster if one is set, otherwise extracts the first frame of the source
    private fun prepareFrameOrPoster(src: String?, callback: (Bitmap?, String) -> Unit) {
        // A non-empty poster always takes this branch and returns without frame extraction.
        // Nothing loads when pageCore is null or the resolved poster equals lastPoster while
        // lastSrc is set.
        val options = options
        val poster = options?.poster
        if (!poster.isNullOrEmpty()) {
            getPageCore()?.let { pageCore ->
                val posterUrl = options.getPoster(pageCore)
                if (posterUrl == lastPoster && lastSrc != null) {
                    return
                }
                ImageLoader.get(pageCore.context)
                    .loadWithReferer(
                        posterUrl,
                        pageCore.host.finAppInfo,
                        PosterLoadCallback(this, callback)
                    )
            }
            return
        }

        src?.let { source ->
            val uri = Uri.parse(source)
            val isHlsPlayList = uri.path?.endsWith(".m3u8", ignoreCase = true) == true ||
                    source.contains(".m3u8?", ignoreCase = true)

            if (isHlsPlayList) {
                callback(null, "m3u8")
                return
            }

            // A request for the source still being extracted, with its task not cancelled, only
            // replays lastFrame if one exists. Any other source cancels the previous task without
            // interrupting it.
            if (source == lastSrc && frameTask?.isCancelled?.not() == true) {
                lastFrame?.let { frame ->
                    callback(frame, "frame")
                }
                return
            } else {
                frameTask?.cancel(false)
            }

            lastSrc = source
            val task = async(FrameExtractor(source))
                .onComplete { bitmap ->
                    if (frameTask?.isCancelled?.not() != false) {
                        MainThreadHandler.get().post { callback(bitmap, "frame") }
                    }
                    lastSrc = null
                }
                .onFailure { error ->
                    error.printStackTrace()
                    lastSrc = null
                }
                .bindLifecycle(host)
            task.start()
            // Stored after start, so the completion check above reads whichever task is current
            // when it finishes.
            frameTask = task
        }
    }

    override fun setSurface(surface: Surface?) {
        if (!PlayerServiceManager.isReady()) return
        FLog.d(TAG, "setSurface surface=$surface")
        iPlayer.setSurface(surface)
    }

    /**
     * Ends background playback by returning the surface to the player and drops the captured
     * frame.
     */
    override fun setBackgroundSurface(surface: Surface?) {
        if (!PlayerServiceManager.isReady()) return
        backgroundBitmap = null
        iPlayer.stopBackgroundPlayback(surface)
    }

    private fun applyOptions() {
        val options = options ?: return
        // Only a positive initialTime is marked to take effect; 0 or null leaves it unmarked.
        if (options.initialTime.orZero().toFloat() > 0F) {
            options.setInitialTimeWillWork()
        }

        setLooping(options.loop == true)
        setMuted(options.muted == true)
        // Danmu from options is applied only when suppressDanmu is false, so a suppressed context
        // keeps its current state.
        if (!suppressDanmu) {
            setDanmuActive(options.enableDanmu == true)
        }
        // Needs pageCore set, because getBackgroundPoster is called on it with !!.
        setPlaybackInfo(options.title, options.getBackgroundPoster(pageCore!!), options.durationInMillSeconds)
        setAutoRotation(options.enableAutoRotation == true)

        autoPlay()
    }

    /**
     * Reacts to one field changed by mergeOptions. The casts throw ClassCastException when a value
     * has another type, and "duration", "enablePlayGesture" and unknown names do nothing.
     */
    private fun dispatchOptionsValueChanged(name: String, value: Any) {
        FLog.d(TAG, "dispatchOptionsValueChanged(name=${name}, value=$value)")
        when (name) {
            "duration" -> {
            }
            "enablePlayGesture" -> {
            }
            "controls" -> videoPlayer?.getControllerView()?.updateViews()
            "muted" -> setMuted(value as Boolean)
            "loop" -> setLooping(value as Boolean)
            "autoplay" -> if (value as Boolean) startPlaybackWithContext(activity)
            "showCenterPlayBtn" -> videoPlayer?.getControllerView()?.updateViews()
            "objectFit" -> (value as String).let {
                videoPlayer?.getRenderer()?.setObjectFitMode(it)
                videoPlayer?.getControllerView()?.setObjectFitMode(it)
            }
            "enableAutoRotation" -> setAutoRotation(value as Boolean)
            "backgroundPoster" -> value.toString().also {
                options?.apply {
                    // The background poster is resolved through options when a page is present;
                    // otherwise the raw value text is used.
                    setPlaybackInfo(title, pageCore?.let { page -> getBackgroundPoster(page) } ?: it, durationInMillSeconds)
                }
            }
            "poster" -> loadSource()
            "src" -> {
                // Playback stops at once and the reload runs 500 ms later on the main thread.
                // Earlier pending reloads are removed first, so two "src" changes 200 ms apart
                // cause one reset and autoPlay.
                stopPlayback()
                handler?.removeCallbacksAndMessages(null)
                if (handler == null) {
                    handler = Handler(Looper.getMainLooper())
                }
                handler?.postDelayed({
                    resetState()
                    autoPlay()
                }, 500)
            }
            "enableDanmu" -> videoPlayer?.setDanmuEnable(value as Boolean)
            "danmuList" -> videoPlayer?.refreshDanmu()
            "style" -> {
                // Corner radius applies only to inline views, not the fullscreen or
                // picture-in-picture player; negative radii are ignored, and the value is
                // converted from dp to px.
                if (videoPlayer?.tag != "FullscreenPlayer" && videoPlayer?.isPipPlayer() != true) {
                    (value as? Style)?.borderRadius?.toFloat()?.takeIf { it >= 0 }?.let { radius ->
                        videoPlayer?.setViewRadius(radius.dp2pxFloat(host.activity))
                    }
                }
            }
            "position" -> {
                val position = value as Position
                // Resizes an inline view inside a FrameLayout; a missing width, height, left or
                // top becomes 0 px, and other layout param types are left unchanged.
                if (videoPlayer?.tag != "FullscreenPlayer") {
                    (videoPlayer?.layoutParams as? FrameLayout.LayoutParams)?.apply {
                        width = position.width?.toPx(activity).orZero().toInt()
                        height = position.height?.toPx(activity).orZero().toInt()
                        leftMargin = position.left?.toPx(activity).orZero().toInt()
                        topMargin = position.top?.toPx(activity).orZero().toInt()
                    }

                    videoPlayer?.requestLayout()
                }
            }
            "initialTime" -> {
                options?.setInitialTimeWillWork()
            }
        }
    }

    /**
     * Resolves the source and reloads only the poster or first frame; the player's data source is
     * left as it is.
     */
    fun loadSource() {
        val options = options ?: return
        options.getSource(pageCore!!) { source ->
            loadPoster(source)
        }
    }

    /**
     * bitmap is null when from is "m3u8"; from is "poster" or "frame" otherwise.
     */
    interface PosterCallback {
        fun onPosterLoaded(bitmap: Bitmap?, from: String)
    }

    companion object {
        private const val TAG = "PlayerContext"
        private const val EXTRA_IS_DANMU_ACTIVE = "IS_DANMU_ACTIVE"
        private const val EXTRA_IS_LOCKING = "IS_LOCKING"
    }
}
