/*
 * Shows an error for one page. Page-not-found titles render the web error page, while any other
 * error uses the native error view. Component hosts receive the error through their callback
 * instead. The host is then told the page is ready, and when the previous state was a page load, a
 * pending applet is handed to the event queue.
 */
package com.syvonix.lib.applet.main.state2

import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.cert.DomainCheckResult
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.main.state.AppletState
import com.syvonix.lib.applet.main.launch2.PageLoadState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.page.view.webview.getErrorPageHtml
import com.syvonix.lib.applet.page.view.webview.renderErrorPage
import com.syvonix.lib.applet.page.PageCore

class PageErrorState(
    preState: AppletState,
    private val pageCore: PageCore,
    private val error: Error
) : AbsFinAppletState(pageCore.host) {

    /**
     * Only the type of the previous state is kept, and it decides whether onCreate hands off a
     * pending applet.
     */
    private var prevIsLoaded: Boolean = preState is PageLoadState

    private fun showErrorView() {
        if (host.isComponent) {
            (host as ComponentHost).callback.onError(error.errCode, error.title.orDefault())
        } else {
            // The retry control is shown only for code 12017. The title reads like Timeout(12017).
            if (error.errCode == 12017) {
                pageCore.errorView.setRetryVisible(true)
            } else {
                pageCore.errorView.setRetryVisible(false)
            }
            pageCore.errorView.setTitle((error.title + "(" + error.errCode + ")").orDefault())
            pageCore.errorView.visibility = View.VISIBLE
        }
    }

    private fun showWebError() {
        if (host.isComponent) {
            // Component hosts get the error page HTML as a string, built with load set to false,
            // instead of a rendered page.
            val errorPageHtm = pageCore.htmlWebLayout.getErrorPageHtml(
                DomainCheckResult.LEGAL, load = false
            )
            (host as ComponentHost).callback.onError(error.errCode, errorPageHtm)
        } else {
            pageCore.htmlWebLayout.visibility = View.VISIBLE
            pageCore.htmlWebLayout.renderErrorPage(DomainCheckResult.LEGAL)
        }
        // Loading, toast and page error handling run for both host kinds.
        pageCore.clearLoading()
        pageCore.toastView.hide()
        pageCore.onPageError()
    }

    override fun onCreate() {
        super.onCreate()
        // Only titles equal to one of the two page-not-found strings take the web error path.
        if (error.title == activity2.getString(R.string.fin_applet_page_not_found) ||
            error.title == activity2.getString(R.string.fin_applet_page_not_found_notice).orDefault()
        ) {
            showWebError()
        } else {
            showErrorView()
        }
        host.onPageReady(pageCore.path)

        // 上一状态为页面加载时，处理等待打开的小程序
        if (prevIsLoaded) {
            val applet = hostRuntime
                .finAppDownloader
                .findApplet(finAppInfo.appId, finAppInfo.appType)
            if (applet != null && hostRuntime.started) {
                eventQueue.enterDownloadedAppletState(applet, hostRuntime.finAppletEventCallback)
                hostRuntime.started = false
            }
        }
    }
}
