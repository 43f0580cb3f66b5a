package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.NavigationBar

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

    private val failureTitleView by lazy { TextView(context).apply { gravity = Gravity.CENTER; textSize = 17f } }

    private val failureMessageView by lazy { TextView(context).apply { gravity = Gravity.CENTER } }

    /** The bar over a failed launch's page: the applet's name and a back button. */
    val failedNavigationBar: NavigationBar by lazy { NavigationBar(context).apply { visibility = View.GONE } }

    /** What a failed launch shows: its title, its message and a reload button (R.id.btnFailReload). */
    val failureLayout: View by lazy {
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            addView(failureTitleView)
            addView(failureMessageView)
            addView(Button(context).apply {
                id = R.id.btnFailReload
                setText(R.string.fin_applet_retry)
            })
        }
    }

    /** The launch failed: the failure page (added over the loading page) takes the title and message. */
    open fun onLoadingFailure(title: String, message: String) {
        if (failureLayout.parent == null) {
            addView(failureLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(failedNavigationBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        }
        failureTitleView.text = title
        failureTitleView.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
        failureMessageView.text = message
    }
}
