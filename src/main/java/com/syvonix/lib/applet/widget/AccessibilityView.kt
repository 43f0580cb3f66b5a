package com.syvonix.lib.applet.widget

import android.content.Context
import android.view.KeyEvent
import android.view.View

/**
 * A layer over an accessible applet's web content (its applet info's enableAccessibility) that
 * holds the keyboard focus, so that a hardware keyboard or a switch device lands on the applet,
 * and hands the keys on to the web view under it. It takes no touches: they reach the page.
 */
class AccessibilityView(context: Context) : View(context) {

    /** The web view the keys go to, once one was forwarded to. */
    private var target: View? = null

    init {
        isFocusable = true
        contentDescription = ""
    }

    /** Hands the key to the web view, which then takes the keys this view is given. */
    fun forwardKeyEvent(webView: View, keyEvent: KeyEvent?) {
        target = webView
        if (keyEvent != null) {
            webView.dispatchKeyEvent(keyEvent)
        }
    }

    /** A key the activity got: true when the web view took it; false with no key or no web view yet. */
    fun handleKeyEvent(keyEvent: KeyEvent?): Boolean {
        val view = target ?: return false
        return keyEvent != null && view.dispatchKeyEvent(keyEvent)
    }
}
