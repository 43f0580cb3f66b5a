/*
 * On the UI thread, unless the activity has finished, shows a toast whose JSON title is the
 * localized loading string.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.ActivityChecker

/**
 * 展示loading view
 */
internal class ShowLoadingRunnable(private val callback: PackageLoadCallback) : Runnable {
    override fun run() {
        if (ActivityChecker.isActivityFinished(callback.action.pageCore.getActivity())) return
        callback.action.pageCore.toastView.show(true, """{"title":"${callback.action.pageCore.getActivity().getString(R.string.fin_applet_loading)}"}""")
    }
}
