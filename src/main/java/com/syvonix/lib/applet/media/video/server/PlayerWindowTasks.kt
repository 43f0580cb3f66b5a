package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.callback.live.LivePusherContext
import com.syvonix.lib.applet.page.HostWebView

/**
 * Full screen has begun: the page's web view under the full-screen player is hidden until it ends
 * (stopFullscreenMode shows it again).
 */
internal class StartFullscreenPageRunnable(private val page: HostWebView) : Runnable {
    override fun run() {
        page.setPageVisible(false, null)
    }
}

/** The deferred stop of a pusher's floating window. */
internal class StopLivePusherPipModeTask(private val livePusherContext: LivePusherContext) : Runnable {
    override fun run() {
        PlayerWindowManager.stopLivePusherPipMode(livePusherContext.host, livePusherContext, true)
    }
}

/**
 * The rest of a pusher's leaving its floating window: the pusher is unpaused and its window
 * entry closed.
 */
internal class StopLivePusherPipModeInlineRunnable(
    private val host: Host,
    private val livePusherContext: LivePusherContext
) : Runnable {
    override fun run() {
        livePusherContext.setPaused(false)
        PlayerWindowManager.closeLivePusherPipMode(host)
    }
}
