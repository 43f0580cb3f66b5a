package com.syvonix.lib.applet.utils

import android.view.View
import android.view.ViewParent

object ViewUtils {

    /**
     * The parent a view asks not to take its touches; a request made there goes on up the chain.
     */
    @JvmStatic
    fun findViewParent(view: View): ViewParent? = view.parent
}
