package com.syvonix.lib.applet.webview

/**
 * Why a WebView's renderer process went away, whichever engine reported it.
 */
interface RenderProcessGoneDetail {
    fun didCrash(): Boolean
    fun rendererPriorityAtExit(): Int
}
