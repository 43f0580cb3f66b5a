/*
 * Reports a package load failure on the UI thread, first hiding the loading toast if the callback
 * had shown one, then sending the code and message through the page core.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.ActivityChecker
import com.syvonix.lib.applet.modules.ext.orEmpty

/**
 * error回调Runnable，在Ui线程执行
 *
 * @param errorCode 错误码
 * @param errorMsg 错误信息
 */
internal class OnErrorRunnable(private val callback: PackageLoadCallback, private val errorCode: Int, private val errorMsg: String?) : Runnable {
    override fun run() {
        if (ActivityChecker.isActivityFinished(callback.action.pageCore.getActivity())) return
        if (callback.loading) {
            callback.loading = false
            callback.action.pageCore.toastView.hide()
        }
        val notFound = callback.action.pageCore.getActivity().getString(R.string.fin_applet_page_not_found)
        // Either branch passes the message text itself, and a null message becomes an empty
        // string.
        PageCore.sendError(callback.action.pageCore, errorCode, if (errorMsg != notFound) errorMsg.orEmpty() else notFound)
    }
}
