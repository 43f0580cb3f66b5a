package com.syvonix.lib.applet.main.game

import android.view.View
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.webview.FinWebView
import java.io.File

/**
 * The page a game draws on: a web view that loads the framework's game frame, with the applet's
 * source folder as its base.
 */
class GameWebPage(private val host: Host) {

    private val frameView: FinWebView by lazy { FinWebView(host.activity, host.finAppConfig, null, null) }

    fun getWebView(): FinWebView? = frameView

    fun getView(): View = frameView

    /** Loads the framework's game frame page. */
    fun load() {
        val frame = File(host.appConfig.getFrameworkDir(host.activity), GAME_FRAME_HTML)
        frameView.loadUrl("file://" + frame.absolutePath)
    }

    fun destroy() {
        frameView.destroy()
    }

    companion object {
        private const val GAME_FRAME_HTML = "game-frame.html"
    }
}
