/*
 * Adapts the platform android.webkit.HttpAuthHandler to the library's HttpAuthHandler interface,
 * forwarding cancel, proceed with credentials and the saved-credentials query unchanged.
 */
package com.syvonix.lib.applet.webview

class HttpAuthHandlerAdapter(private val handler: android.webkit.HttpAuthHandler) : com.syvonix.lib.applet.webview.HttpAuthHandler {

    override fun cancel() {
        handler.cancel()
    }

    override fun proceed(username: String, password: String) {
        handler.proceed(username, password)
    }

    override fun useHttpAuthUsernamePassword(): Boolean {
        return handler.useHttpAuthUsernamePassword()
    }

}
