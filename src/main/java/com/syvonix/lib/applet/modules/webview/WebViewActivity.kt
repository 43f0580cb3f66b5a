package com.syvonix.lib.applet.modules.webview

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * Shows a web page for an applet ("url", "title"). With "type" "close" the button closes the page
 * at once; else it goes back through the page's history first. "data" is HTML shown in place of
 * the url.
 */
class WebViewActivity : BaseActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_web_view)
        webView = findViewById(R.id.webView)
        webView.webViewClient = WebViewClient()
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("title")
        val closeOnly = intent.getStringExtra("type") == "close"
        findViewById<TextView>(R.id.btnClose).apply {
            setText(if (closeOnly) R.string.fin_applet_web_close else R.string.fin_applet_web_back)
            setOnClickListener {
                if (!closeOnly && webView.canGoBack()) webView.goBack() else finish()
            }
        }
        val data = intent.getStringExtra("data")
        val url = intent.getStringExtra("url").orEmpty()
        if (!data.isNullOrEmpty()) {
            webView.loadDataWithBaseURL(url, data, "text/html", "utf-8", null)
        } else {
            webView.loadUrl(url)
        }
    }

    override fun onDestroy() {
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }
}
