package com.syvonix.lib.applet.page.components.keyboard

/**
 * A bar shown above the keyboard, moved with it and hidden with it.
 */
interface KeyboardAccessoryItem {
    fun updateBottomMargin(bottomMargin: Int)

    fun hide()
}
