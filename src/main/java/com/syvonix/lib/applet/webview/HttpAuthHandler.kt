package com.syvonix.lib.applet.webview

/**
 * Answers a web page's HTTP authentication request, whichever web view engine asked.
 */
interface HttpAuthHandler {
    fun cancel()
    fun proceed(username: String, password: String)
    fun useHttpAuthUsernamePassword(): Boolean
}
