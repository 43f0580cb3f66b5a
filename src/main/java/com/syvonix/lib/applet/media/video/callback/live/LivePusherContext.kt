package com.syvonix.lib.applet.media.video.callback.live

import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.callback.NativeViewCallback
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.MD5Utils

/**
 * A live-pusher element of a page and its engine: what its floating window (picture in
 * picture) needs, as LivePlayerController holds it for a live player.
 */
class LivePusherContext(
    val host: Host,
    private val livePusher: ILivePusher?,
    private val view: View?,
    val sourceInfo: PageCore?
) {
    private var paused = false
    private var closed = true

    /** The pusher's floating-window setting: whether it goes on when its page is closed or covered. */
    class Properties(private val modes: List<String>) {
        val isPopMode: Boolean get() = "pop" in modes
        val isPushMode: Boolean get() = "push" in modes
    }

    companion object {
        /** The pusher's key: the MD5 of its URL and its page's path; empty without a URL. */
        @JvmStatic
        fun createPusherId(pageCore: PageCore?, url: String?): String =
            if (url.isNullOrEmpty()) "" else MD5Utils.getMD5String(url + pageCore?.path)
    }

    fun getView(): View? = view

    fun getLivePusher(): ILivePusher? = livePusher

    fun getProperties(): Properties? {
        val modes = when (val mode = livePusherParams?.pictureInPictureMode) {
            null -> return null
            is String -> listOf(mode)
            is List<*> -> mode.map { it.toString() }
            else -> emptyList()
        }
        return Properties(modes)
    }

    /** The pusher is shown on its page. */
    fun attach() {
        closed = false
    }

    fun isClosed(): Boolean = closed

    /** The pusher is gone with its page: its floating window too. */
    fun close() {
        closed = true
        closePipMode()
    }

    /** The page shows the pusher again: the floating window of [current] ends ([immediate]ly or soon). */
    fun updatePipState(current: LivePusherContext, immediate: Boolean) {
        PlayerWindowManager.stopLivePusherPipMode(host, current, immediate)
    }

    /** Its page was closed: in pop mode the pusher goes on in the floating window. */
    fun handlePagePop() {
        PlayerWindowManager.startLivePusherPipMode(this, false)
    }

    /** A page was opened over its page: in push mode the pusher goes on in the floating window. */
    fun handlePagePush(pauseFirst: Boolean) {
        PlayerWindowManager.startLivePusherPipMode(this, pauseFirst)
    }

    /** Its page is hidden while pushing: a pusher in push mode goes on in the floating window. */
    fun handlePageHide(pushing: Boolean) {
        if (pushing && getProperties()?.isPushMode == true) {
            handlePagePush(false)
        }
    }

    val nativeViewId: String?
        get() = livePusher?.showNativeViewParams?.nativeViewId

    val livePusherParams: LivePusherParams?
        get() = livePusher?.livePusherParams

    fun getPusherId(): String = createPusherId(sourceInfo, livePusherParams?.url)

    val isInPipMode: Boolean
        get() = PlayerWindowManager.isLivePusherInPipMode(host)

    fun isPaused(): Boolean = paused

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    private fun eventHandler(): ILivePusher.EventHandler? {
        val v = view ?: return null
        val pusher = livePusher ?: return null
        return pusher.onCreateEventHandler(host.activity, pusher.showNativeViewParams.nativeViewId, v)
    }

    /** Stops pushing; the engine's answer is not awaited. */
    fun stopPlayback() {
        eventHandler()?.livePusherStop(emptyMap(), NativeViewCallback())
    }

    fun closePipMode() {
        PlayerWindowManager.closeLivePusherPipMode(host)
    }
}
