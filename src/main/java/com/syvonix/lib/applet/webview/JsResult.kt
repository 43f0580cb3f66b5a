package com.syvonix.lib.applet.webview

/**
 * The answer to a page's alert, confirm or beforeunload dialog, whichever engine asked.
 */
interface JsResult {
    fun cancel()
    fun confirm()
}

/**
 * The answer to a page's prompt dialog: confirm(value) hands the typed text back.
 */
interface JsPromptResult : JsResult {
    fun confirm(result: String?)
}

/**
 * Wraps the system WebView's dialog results.
 */
object JsResultAdapter {

    fun from(result: android.webkit.JsResult): JsResult = object : JsResult {
        override fun cancel() = result.cancel()
        override fun confirm() = result.confirm()
    }

    fun from(result: android.webkit.JsPromptResult): JsPromptResult = object : JsPromptResult {
        override fun confirm(result2: String?) = result.confirm(result2)
        override fun cancel() = result.cancel()
        override fun confirm() = result.confirm()
    }
}
