package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import java.util.LinkedList

/**
 * Keeps page WebViews made ahead of time, so that opening a page does not wait for an engine.
 */
class WebViewManager(private val host: Host) {

    private val preloaded = LinkedList<PageWebView>()

    /**
     * The page WebViews handed out, by view id, for the events sent to one page.
     */
    private val obtained = HashMap<Int, PageWebView>()

    /**
     * Makes the first page's WebView ahead of time.
     */
    fun prepare(finAppInfo: FinAppInfo) {
        if (preloaded.isEmpty()) {
            preload(finAppInfo, "prepare")
        }
    }

    fun preload(finAppInfo: FinAppInfo, reason: String) {
        FLog.d(TAG, "preload $reason, pool:${preloaded.size}")
        preloaded.add(create(finAppInfo))
    }

    /**
     * A preloaded WebView when there is one, else a new one.
     */
    fun obtainWebView(finAppInfo: FinAppInfo): PageWebView {
        val webView = preloaded.poll() ?: create(finAppInfo)
        obtained.values.removeAll { it.isDestroyed }
        obtained[webView.viewId] = webView
        return webView
    }

    /**
     * The page WebView with this view id, while it is not destroyed.
     */
    fun findWebView(viewId: Int): PageWebView? = obtained[viewId]?.takeUnless { it.isDestroyed }

    fun release() {
        preloaded.forEach { it.destroy() }
        preloaded.clear()
        obtained.clear()
    }

    private fun create(finAppInfo: FinAppInfo): PageWebView =
        PageWebView(host.activity, host.finAppConfig, finAppInfo.isDisableTbs)

    companion object {
        private const val TAG = "WebViewManager"
    }
}
