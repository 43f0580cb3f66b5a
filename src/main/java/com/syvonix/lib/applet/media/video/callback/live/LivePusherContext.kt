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
    val livePusher: ILivePusher?,
    private val view: View?,
    val sourceInfo: PageCore?
) {
    private var paused = false

    companion object {
        /** The pusher's key: the MD5 of its URL and its page's path; empty without a URL. */
        @JvmStatic
        fun createPusherId(pageCore: PageCore?, url: String?): String =
            if (url.isNullOrEmpty()) "" else MD5Utils.getMD5String(url + pageCore?.path)
    }

    fun getView(): View? = view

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
