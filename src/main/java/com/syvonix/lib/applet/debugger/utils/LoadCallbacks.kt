/*
 * Ready signal that WebViewLoader sends on the main thread.
 */
package com.syvonix.lib.applet.debugger.utils

object LoadCallbacks {
    interface Listener {
        fun onReady()
    }
}
