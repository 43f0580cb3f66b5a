/*
 * Runs one worker script in its own hidden web view and relays JSON messages between that page and
 * the app service. The constructor builds an HTML page that loads the framework worker script and
 * then the given source, installs the web view client and the JS bridge, and loads the page
 * against the mini app source directory. Messages sent to the page through postMessage are queued
 * until onPageFinished marks the worker ready, then replayed in order. Messages the page sends
 * back arrive through the bridge and go to the app service tagged with this worker's id.
 */
package com.syvonix.lib.applet.api.worker

import android.content.Context
import android.text.TextUtils
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.jsbridge.BaseJSBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.PackageFiles
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient
import java.io.File
import java.util.Collections
import java.util.LinkedList
import org.json.JSONObject

class Worker(
    private val host: Host,
    private val workerId: Long,
    source: String,
    val callback: PageReadyCallback
) {

    private val activity = host.activity

    /**
     * Built on first access, which is the initWebView call in the constructor, so
     * host.finAppConfig and host.finAppInfo must already be usable when a Worker is created.
     */
    private val webView by lazy {
        WorkerWebView(activity, host.finAppConfig, host.finAppInfo.isDisableTbs)
    }

    private var ready = false

    /**
     * Filled by postMessage before the page is ready and drained in onPageFinished; the
     * synchronized wrapper guards each single add and removeAt call.
     */
    private val postWorkerMsgTasks: MutableList<Runnable> by lazy {
        Collections.synchronizedList(LinkedList<Runnable>())
    }

    private val bridge = object : BaseJSBridge() {

        private val tag = "Worker"

        override fun invoke(event: String?, param: String?): String? {
            // Always returns null to the page; only postWorkerMessage has an effect and any other
            // event is ignored.
            if (event == null || param == null) return null

            when (event) {
                "postWorkerMessage" -> {
                    val obj = JSONObject(param)
                    // Stamps the message with this worker's id so the service side can tell which
                    // worker sent it, e.g. a message {"data":1} from worker 7 also gains
                    // "workerId":7.
                    obj.put("workerId", workerId)
                    findServiceCenter().sendEvent("onWorkerMessage", obj.toString())
                }
            }
            return null
        }

        override fun getBridgeTag() = tag
    }

    init {
        // Escapes characters such as quotes, ampersands and angle brackets so the source string
        // stays inside the src attribute value.
        val sourceAttr = TextUtils.htmlEncode(source)
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
              <meta name="content-type" content="text/html; charset=utf-8">
              <meta http-equiv="Content-Type" content="text/html; charset=utf-8" />
              <meta id="viewport" name="viewport" content="width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1,minimum-scale=1,viewport-fit=cover">
              <script charset="utf-8" src="../../../framework/script/worker.js" type="text/javascript"></script>
              <script charset="utf-8" src="$sourceAttr" type="text/javascript"></script>
            </head>
            <body>
                Worker
            </body>
            </html>
        """.trimIndent()
        initWebView()
        // The trailing separator makes the base URL a directory, so the relative script paths in
        // the page resolve against the mini app source path.
        val miniAppSourcePath = FileUtils2.toUrl(host.appConfig.getMiniAppSourcePath(activity)) + File.separator
        webView.loadDataWithBaseURL(miniAppSourcePath, html, "text/html", "UTF-8", null)
    }

    fun postMessage(msg: JSONObject) {
        // The incoming message carries the workerId used for routing; it is removed before
        // delivery so the page receives only the payload.
        fun lambda(msg: JSONObject) {
            msg.remove("workerId")
            dispatchToBridge("onWorkerMessage", msg)
        }

        // Messages posted before the page has finished loading are queued until then
        if (ready) {
            lambda(msg)
        } else {
            postWorkerMsgTasks.add(Runnable { lambda(msg) })
        }
    }

    fun destroy() {
        webView.destroy()
    }

    private fun dispatchToBridge(event: String?, param: JSONObject?) {
        // The event name is quoted as a JS string and the JSON object's text is written in as an
        // object literal, so a message {"a":1} runs as subscribeHandler('onWorkerMessage',
        // {"a":1}).
        webView.executeJavaScript("javascript:window.WorkerBridge.subscribeHandler('$event', $param)", null)
    }

    private fun findServiceCenter(): AppServiceView {
        return host.appletEvents.appService
    }

    private fun initWebView() {
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(webView: IWebView, url: String?) {
                super.onPageFinished(webView, url)
                // Because ready is set only after this callback returns, a postMessage made inside
                // onPageReady is still queued and then replayed by the loop below.
                callback.onPageReady()
                ready = true
                // Takes from the head each time, so queued messages reach the page in the order
                // they were posted.
                while (postWorkerMsgTasks.isNotEmpty()) {
                    postWorkerMsgTasks.removeAt(0).run()
                }
            }

            override fun shouldInterceptRequest(
                webView: IWebView,
                url: String?
            ): WebResourceResponse? {
                val appConfig = host.appConfig
                val miniAppSourcePath = appConfig.getMiniAppSourcePath(activity)
                if (url == null) {
                    return super.shouldInterceptRequest(webView, url)
                }

                val frameworkDir = appConfig.getFrameworkDir(activity)
                val frameworkDirPath = frameworkDir.absolutePath

                val streamLoadEnabled = PackageFiles.isStreamLoadEnabled(host.finAppInfo, activity)
                // Framework files other than service.html are served from the stream-load bundle
                // when stream loading is on; if that bundle file is missing or empty, default
                // loading is used instead.
                if (url.startsWith(
                        frameworkDirPath,
                        false
                    ) && !url.endsWith("service.html", false)
                    && streamLoadEnabled
                ) {
                    val streamLoadFrameworkFile = appConfig.getStreamLoadFrameworkFile(activity)
                    return if (streamLoadFrameworkFile.exists() && streamLoadFrameworkFile.length() > 0) {
                        PackageFiles.loadStreamResponse(activity, url, appConfig)
                    } else {
                        super.shouldInterceptRequest(webView, url)
                    }
                } else if (url.startsWith(
                        miniAppSourcePath,
                        false
                    ) && AppletCache.contains(appConfig.appId)
                ) {
                    return PackageFiles.readResponse(host, url, appConfig)
                }

                super.shouldInterceptRequest(webView, url)
                return super.shouldInterceptRequest(webView, url)
            }
        })
        webView.setJSBridge(host, bridge)
    }


    /**
     * Web view used only for worker pages; it differs from FinWebView here only by the tag it
     * reports.
     */
    class WorkerWebView(
        context: Context,
        finAppConfig: FinAppConfig,
        isTBSDisabled: Boolean?
    ) : FinWebView(context, finAppConfig, false, isTBSDisabled) {
        override fun tag(): String {
            return "WorkerWebView"
        }
    }

    interface PageReadyCallback {
        fun onPageReady()
    }

    companion object
}
