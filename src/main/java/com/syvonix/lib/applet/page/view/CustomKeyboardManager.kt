package com.syvonix.lib.applet.page.view

import android.view.View

/**
 * The keyboard an applet's editor shows in place of the system's (EditorView.customKeyboard): the
 * view set as keyboardView stands for it while an editor types into it.
 */
class CustomKeyboardManager {

    /** The custom keyboard's view, while one is set. */
    var keyboardView: View? = null

    /** Hides the custom keyboard; the editor typing into it loses its focus. */
    fun hideKeyboard() {
        val view = keyboardView ?: return
        view.visibility = View.GONE
        view.rootView?.findFocus()?.clearFocus()
    }
}
