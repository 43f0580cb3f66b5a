package com.syvonix.lib.applet.main.game

import com.syvonix.lib.applet.main.GameManager
import com.syvonix.lib.applet.main.container.WebViewContainer
import com.syvonix.lib.applet.page.view.webview.FinWebView

/**
 * The page a game draws on: the web view of the container its manager sets up (WebViewContainer),
 * none before that.
 */
class GameWebPage(private val manager: GameManager) {

    fun getWebView(): FinWebView? = (manager.getContainer() as? WebViewContainer)?.webView
}
