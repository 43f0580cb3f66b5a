package com.syvonix.lib.applet.main.offline

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.offlineweb.OfflineWebManager
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinWebView

/**
 * Shows an offline web applet through its OfflineWebManager (the page under its navigation bar,
 * with the capsule and the "more" menu): the web page its package's packageExtConfig.json names
 * (miniprogramRoot/entryFile, with queryParams), loaded from the applet's source folder under the
 * config's originUrl. The page's API calls go to the applet's APIs.
 */
class OfflineWebHost(private val host: AppHost, private val apisManager: ApisManager) {

    /** The page's web view. */
    class PageWebView(val webView: FinWebView)

    /** The offline web page in its shell. */
    val manager = OfflineWebManager(host, apisManager)

    private val page: PageWebView by lazy { PageWebView(manager.webLayout.webView) }

    private val bridge = object : IJSBridge {
        override fun getBridgeTag(): String = TAG

        override fun invokeSync(event: String?, params: String?): String? = apisManager.invokeSync(Event(event, params))

        override fun invokeAsync(event: String?, params: String?, callbackId: String) {
            apisManager.invokeAsync(Event(event, params, callbackId), this)
        }

        override fun publish(event: String?, params: String?, viewIds: String?) {
            FLog.d(TAG, "publish $event")
        }

        override fun webInvoke(event: String?, params: String?, callbackId: String) = invokeAsync(event, params, callbackId)

        override fun webPublish(event: String?, params: String?, viewIds: String?) = publish(event, params, viewIds)
    }

    fun getContentView(): View = manager.container

    fun getPageWebView(): PageWebView? = page

    /** The URL the page was loaded at (the origin, then the entry file's path with its query). */
    fun getPagePath(): String? = manager.loadedUrl

    /** The page the web page reports it shows (reportInternalEvent's pagePath), kept by the manager with its id and start time. */
    var pageTitle: String?
        get() = manager.pageTitle
        set(value) {
            manager.pageTitle = value
        }

    /** The page id the web page reports; the page events carry it. */
    fun setPageSubtitle(pageId: String) {
        manager.pageSubtitle = pageId
    }

    fun setStartTime(time: Long) {
        manager.startTime = time
    }

    fun getPageId(): String = manager.pageSubtitle ?: page.webView.viewId.toString()

    /** Readies the page in its shell (its bar, capsule and bridge to the applet's APIs) before the package is in place. */
    fun load() {
        manager.bindListeners()
        page.webView.setJSBridge(host, bridge)
    }

    /** Loads the entry page of the unpacked package; without packageExtConfig.json nothing is loaded. */
    fun loadContent() {
        manager.loadContent()
    }

    fun reload() {
        page.webView.reload()
    }

    /** Draws the page; the visible part either way, as the page fills the screen. */
    fun capturePicture(isFullScreen: Boolean): Bitmap? {
        val view = page.webView
        if (view.width <= 0 || view.height <= 0) return null
        FLog.d(TAG, "capturePicture fullScreen:$isFullScreen")
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    fun onDestroy() {
        manager.destroy()
    }

    companion object {
        private const val TAG = "OfflineWebHost"
    }
}
