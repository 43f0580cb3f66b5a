package com.syvonix.lib.applet.webview

/**
 * Goes on with or cancels a load that met a certificate error, whichever engine asked.
 */
interface SslErrorHandler {
    fun proceed()
    fun cancel()
}
