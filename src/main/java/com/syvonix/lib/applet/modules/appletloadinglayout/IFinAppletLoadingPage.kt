package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * The page an applet shows while it loads. A custom one (FinAppConfig.UIConfig.loadingLayoutCls)
 * extends this class and has a public constructor taking a Context.
 */
abstract class IFinAppletLoadingPage(context: Context) : FrameLayout(context) {

    @Volatile
    private var finished = false

    /** The part that shows the loading; a failed launch hides it and shows its own page. */
    abstract val loadingLayout: View

    fun isFinished(): Boolean = finished

    /** The applet's first page is ready, so the loading page has done its work. */
    open fun onPageReady() {
        finished = true
    }

    /** Whether a new start of the applet needs a new activity instead of this page. */
    open fun needsRecreate(): Boolean = false

    /** The applet's info changed (a new start of the same applet); the page shows the new one. */
    abstract fun onAppInfoUpdated()
}
