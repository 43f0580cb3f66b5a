package com.syvonix.lib.applet.webview

/**
 * A failed resource load, whichever engine reported it.
 */
interface WebResourceError {
    fun getErrorCode(): Int
    fun getDescription(): CharSequence?
}
