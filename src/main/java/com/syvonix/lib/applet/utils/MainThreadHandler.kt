package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

/**
 * The one Handler of the main thread that the SDK posts its UI work to.
 */
object MainThreadHandler {

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun get(): Handler = handler

    @JvmStatic
    fun post(runnable: Runnable): Boolean = handler.post(runnable)

    /**
     * Runs the block at once when called on the main thread, else posts it there.
     */
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            handler.post(runnable)
        }
    }
}
