/*
 * Shows and hides the soft keyboard through InputMethodManager; hiding needs a window token, taken
 * from the given view or else from the focused view or decor view of the activity behind the
 * context.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    /**
     * Hides the soft keyboard of [view], or else of the focused view of the activity behind [context].
     */
    @JvmStatic
    @JvmOverloads
    fun hideKeyboard(context: Context?, view: View? = null) {
        // With no view and no Activity in the wrapper chain there is no token, so the call does
        // nothing.
        val target = view ?: findActivity(context)?.let { it.currentFocus ?: it.window?.decorView } ?: return
        val manager = target.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        manager.hideSoftInputFromWindow(target.windowToken, 0)
    }

    @JvmStatic
    fun showKeyboard(view: View) {
        view.requestFocus()
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun findActivity(context: Context?): Activity? {
        var current = context
        // Unwraps ContextWrapper layers until an Activity appears; a context that is no wrapper
        // ends the walk with null.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
