/*
 * Debounces keyboard height reports from an OrientationSource: each new height cancels any pending
 * run and reposts it 50 ms later on the main thread handler, so only the last height of a burst is
 * dispatched. Call attach to register with a source and detach to unregister; subclasses override
 * onKeyboardShown and onKeyboardHidden.
 */
package com.syvonix.lib.applet.utils.listeners

import com.syvonix.lib.applet.page.OnScrollListener
import com.syvonix.lib.applet.utils.MainThreadHandler

/**
 * 防抖键盘高度变化：高度连续变化时，仅在最后一次变化稳定后派发键盘显示或隐藏。
 */
internal open class DebouncedOrientationObserver : OnScrollListener {

    companion object {
        private const val DURATION_HEIGHT_DEBOUNCED = 50L
    }

    private var source: OrientationSource? = null

    /**
     * True while the debounced runnable is posted, so the next change cancels it before reposting.
     */
    private var homeless = false

    private val debounced = object : Runnable {
        override fun run() {
            // Reads height when the runnable fires, so it sees the latest value; a negative height
            // dispatches nothing but still clears the flag.
            when {
                height > 0 -> onKeyboardShown(height)
                height == 0 -> onKeyboardHidden(height)
            }
            homeless = false
        }
    }

    fun attach(provider: OrientationSource) {
        this.source = provider
        provider.addObserver(this)
    }

    fun detach() {
        source?.removeObserver(this)
        source = null
    }

    private var height = 0
    override fun onHeightChanged(height: Int, orientation: Int, keyboardShowing: Boolean) {
        // For example, heights 300 then 600 arriving within 50 ms give one onKeyboardShown(600).
        if (this.height == height) {
            return
        }
        if (homeless) {
            MainThreadHandler.get().removeCallbacks(debounced)
        }
        MainThreadHandler.get().postDelayed(debounced, DURATION_HEIGHT_DEBOUNCED)
        homeless = true
        this.height = height
    }

    open fun onKeyboardShown(height: Int) {
    }

    open fun onKeyboardHidden(height: Int) {
    }
}
