/*
 * Builds the default loading view in code: a centred title above a spinner, on an opaque white
 * background that fills the page.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.main.FinAppHomeActivity

/** The SDK's loading page: the applet's name over a spinner. */
class FinAppletDefaultLoadingPage(context: Context) : IFinAppletLoadingPage(context) {

    private val titleView = TextView(context).apply { gravity = Gravity.CENTER }

    /**
     * Declared after titleView, because property initializers run in order and this one adds it.
     */
    override val loadingLayout: View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(titleView)
        addView(ProgressBar(context))
    }

    init {
        setBackgroundColor(0xFFFFFFFF.toInt())
        addView(loadingLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        onAppInfoUpdated()
    }

    override fun onAppInfoUpdated() {
        // Outside FinAppHomeActivity the title stays empty; this runs once from init and again on
        // each info update.
        val activity = context as? FinAppHomeActivity ?: return
        titleView.text = activity.getAppletContainer().finAppInfo.appTitle
    }
}
