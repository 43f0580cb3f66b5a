package com.syvonix.lib.applet.main.offline

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinWebView
import org.json.JSONObject
import java.io.File

/**
 * Shows an offline web applet: the web page its package's packageExtConfig.json names
 * (miniprogramRoot/entryFile, with queryParams), loaded from the applet's source folder under the
 * config's originUrl. The page's API calls go to the applet's APIs.
 */
class OfflineWebHost(private val host: AppHost, private val apisManager: ApisManager) {

    /** The page's web view. */
    class PageWebView(val webView: FinWebView)

    private val page: PageWebView by lazy {
        PageWebView(FinWebView(host.activity, host.finAppConfig, null, null))
    }

    private val contentView: FrameLayout by lazy {
        FrameLayout(host.activity).apply { addView(page.webView, FrameLayout.LayoutParams(-1, -1)) }
    }

    /** The page path loaded (the entry file's path in the applet's folder, with its query). */
    private var pagePath: String? = null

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

    fun getContentView(): View = contentView

    fun getPageWebView(): PageWebView? = page

    fun getPagePath(): String? = pagePath

    /** The page the web page reports it shows (reportInternalEvent's pagePath), and since when. */
    var pageTitle: String? = null

    private var pageSubtitle: String? = null

    private var pageStartTime = System.currentTimeMillis()

    /** The page id the web page reports; the page events carry it. */
    fun setPageSubtitle(pageId: String) {
        pageSubtitle = pageId
    }

    fun setStartTime(time: Long) {
        pageStartTime = time
    }

    fun getPageId(): String = pageSubtitle ?: page.webView.viewId.toString()

    /** Readies the page's web view (its bridge to the applet's APIs) before the package is in place. */
    fun load() {
        page.webView.setJSBridge(host, bridge)
    }

    /** Loads the entry page of the unpacked package; without packageExtConfig.json nothing is loaded. */
    fun loadContent() {
        val sourcePath = host.appConfig.getMiniAppSourcePath(host.activity)
        val configFile = File(sourcePath, "packageExtConfig.json")
        if (!configFile.isFile) {
            FLog.e(TAG, "load: no packageExtConfig.json in $sourcePath")
            return
        }
        val config = try {
            JSONObject(configFile.readText())
        } catch (e: Exception) {
            FLog.e(TAG, "load: packageExtConfig.json", e)
            return
        }
        val origin = config.optString("originUrl", DEFAULT_ORIGIN).takeIf {
            it.startsWith("http://") || it.startsWith("https://")
        }?.let { Regex("^(https?://[^/?#]+)").find(it)?.value } ?: DEFAULT_ORIGIN
        val htmlFile = File(File(sourcePath, config.optString("miniprogramRoot")), config.optString("entryFile"))
        val query = config.optString("queryParams")
        val path = htmlFile.absolutePath + if (query.isNotEmpty()) "?$query" else ""
        pagePath = path
        page.webView.loadUrl("$origin/finofflineweb$path")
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
        page.webView.destroy()
    }

    companion object {
        private const val TAG = "OfflineWebHost"
        private const val DEFAULT_ORIGIN = "https://offline-web.example"
    }
}
