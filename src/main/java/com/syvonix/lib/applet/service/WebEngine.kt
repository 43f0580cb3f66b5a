package com.syvonix.lib.applet.service

import android.webkit.ValueCallback
import com.syvonix.lib.applet.rest.model.Package

/**
 * A service engine that runs in a hidden WebView: it loads the service HTML with the window data
 * injected, and adds the packages' scripts to it as script tags.
 */
interface WebEngine : IJSEngine {

    /**
     * The name the service WebView goes by: its page title, by which the remote debugger finds it.
     */
    val serviceBridge: String

    fun initWebView()

    fun loadServiceHtml()

    fun loadServiceHtmlFromSource()

    fun readFileContent(path: String): String?

    fun loadPackageJs(packages: List<Package>, callback: ValueCallback<String?>)

    /**
     * Only sets the WebView up: the service page is loaded when the launch asks for it
     * (AppServiceView.loadServiceFromPackage or loadService).
     */
    override fun start() {
        initWebView()
    }

    override fun readSource(path: String): String? = readFileContent(path)

    override fun loadPackages(packages: List<Package>, valueCallback: ValueCallback<String>) {
        loadPackageJs(packages) { valueCallback.onReceiveValue(it) }
    }

    override fun release() = destroy()
}
