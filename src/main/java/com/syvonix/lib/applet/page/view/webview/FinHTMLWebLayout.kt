package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.cert.DomainCheckResult
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebChromeClient
import com.syvonix.lib.applet.webview.WebViewClient

/**
 * The web page a page shows over itself (its web-view element), or the offline web applet's page:
 * a FinWebView that tells its listener the titles and navigations, takes the file chooser's
 * results, and shows the error page when a URL may not be opened. In a page, its H5 page (the
 * error page too) calls the page's APIs through WebViewUtils.
 */
@SuppressLint("ViewConstructor")
class FinHTMLWebLayout(
    private val host: Host,
    val apisManager: ApisManager?,
    val pageCore: PageCore?,
    url: String?,
    private val listener: Listener?
) : FrameLayout(host.activity) {

    interface Listener {
        fun onNavigated()

        fun onTitleReceived(title: String)
    }

    private var ready = false

    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    val webView: FinWebView = FinWebView(host.activity, host.finAppConfig, null, host.finAppInfo.isDisableTbs)

    init {
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(webView: IWebView, url: String?) {
                ready = true
                listener?.onNavigated()
            }
        })
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onReceivedTitle(view: IWebView, title: String?) {
                if (!title.isNullOrEmpty()) {
                    listener?.onTitleReceived(title)
                }
            }

            override fun onShowFileChooser(
                webView: IWebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: android.webkit.WebChromeClient.FileChooserParams
            ): Boolean {
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                return try {
                    host.activity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE_FILE_CHOOSER)
                    true
                } catch (e: ActivityNotFoundException) {
                    fileChooserCallback = null
                    false
                }
            }
        })
        // A page's web-view element: its H5 page calls the page's APIs (an offline web page's host adds its own bridge).
        if (pageCore != null && apisManager != null) {
            webView.setJSBridge(host, WebViewUtils(host, webView, pageCore.getPageId(), apisManager))
        }
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        if (!url.isNullOrEmpty()) {
            webView.loadUrl(url)
        }
    }

    /** Shown over its page. */
    fun isLayoutVisible(): Boolean = visibility == View.VISIBLE && parent != null

    /** Its page has finished loading. */
    fun isReady(): Boolean = ready

    fun canGoBack(): Boolean = webView.canGoBack()

    fun goBack() {
        webView.goBack()
    }

    /** The file chooser's pick (or its cancel) goes back to the page that asked. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER) {
            return
        }
        val callback = fileChooserCallback ?: return
        fileChooserCallback = null
        val uris = if (resultCode == Activity.RESULT_OK) {
            android.webkit.WebChromeClient.FileChooserParams.parseResult(resultCode, data)
        } else {
            null
        }
        callback.onReceiveValue(uris)
    }

    private companion object {
        const val REQUEST_CODE_FILE_CHOOSER = 0x5101
    }
}

/** The page saying why the URL cannot be opened; load also shows it in the layout. */
fun FinHTMLWebLayout.getErrorPageHtml(result: DomainCheckResult, load: Boolean = true): String {
    val reason = when (result) {
        DomainCheckResult.LEGAL -> context.getString(R.string.fin_applet_web_page_load_failed)
        else -> context.getString(R.string.fin_applet_web_page_illegal_domain)
    }
    val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
        "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>" +
        "<body style=\"text-align:center;padding-top:30%;color:#333333;font-size:16px\">$reason</body></html>"
    if (load) {
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
    return html
}

fun FinHTMLWebLayout.renderErrorPage(result: DomainCheckResult) {
    getErrorPageHtml(result, true)
}
