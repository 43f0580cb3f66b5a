package com.syvonix.lib.applet.utils

import android.view.Window

object WindowUtils {
    /**
     * Whether the window floats (a dialog-like window) rather than filling the screen.
     */
    @JvmStatic
    fun isFloating(window: Window): Boolean = window.isFloating
}
