/*
 * Runs work on a dedicated HandlerThread. start launches the thread, post and removeCallbacks go
 * through a Handler on its looper, and stop quits the looper and then calls onStopped.
 * onThreadReady runs on the render thread once its looper exists, before any posted work.
 */
package com.syvonix.lib.applet.rendering.thread

import android.os.Handler
import android.os.HandlerThread

open class HandlerRenderer : Renderer {
    private var running = false
    private val thread = object : HandlerThread("Rendering") {
        override fun onLooperPrepared() {
            super.onLooperPrepared()
            onThreadReady()
        }
    }

    /**
     * Lazy, so the Handler is built on the first post or removeCallbacks; that must follow start,
     * since thread.looper needs a started thread.
     */
    private val handler by lazy { Handler(thread.looper) }

    open val isRunning: Boolean
        get() = running

    open fun onThreadReady() {}

    open fun start() {
        thread.start()
        running = true
    }

    open fun stop() {
        // quit discards messages that are still pending rather than running them.
        thread.quit()
        running = false
        onStopped()
    }

    open fun onStopped() {}

    open fun post(r: Runnable) {
        handler.post(r)
    }

    override fun removeCallbacks(r: Runnable) {
        handler.removeCallbacks(r)
    }

    // Runs immediately when already on the render thread, otherwise posts it there
    open fun runOrPost(r: Runnable) {
        if (isOnRenderThread) {
            r.run()
        } else {
            post(r)
        }
    }

    open val isOnRenderThread: Boolean
        get() = Thread.currentThread() == thread

    companion object {}
}
