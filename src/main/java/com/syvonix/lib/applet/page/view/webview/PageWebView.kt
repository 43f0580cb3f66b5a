package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.page.PageCore

/**
 * The WebView an applet page renders in. WebViewManager makes it ahead of time; the page's
 * PageCore takes it and sets [pageCore].
 */
@SuppressLint("ViewConstructor")
class PageWebView(
    context: Context,
    finAppConfig: FinAppConfig,
    disableTbs: Boolean?
) : FinWebView(context, finAppConfig, false, disableTbs) {

    lateinit var pageCore: PageCore

    /**
     * Set when the page's script reports __DOMReady.
     */
    var domReady = false

    override fun tag(): String = "PageWebView"

    /**
     * A touch that a cover view hands on to the page, when the cover lets it through.
     */
    fun dispatchTouchEvent(dispatch: Boolean, event: MotionEvent?) {
        if (dispatch && event != null) {
            webView.dispatchTouchEvent(event)
        }
    }
}
