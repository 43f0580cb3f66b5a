package com.syvonix.lib.applet.debugger

import android.content.Context
import android.webkit.WebView
import com.syvonix.lib.applet.debugger.utils.LoadCallbacks
import com.syvonix.lib.applet.utils.MainThreadHandler

/**
 * Brings up the system WebView (and with it its DevTools socket) on the main thread, then says
 * it is ready.
 */
object WebViewLoader {
    @JvmStatic
    fun load(context: Context, listener: LoadCallbacks.Listener) {
        MainThreadHandler.post(Runnable {
            WebView.setWebContentsDebuggingEnabled(true)
            WebView(context.applicationContext).destroy()
            listener.onReady()
        })
    }
}
