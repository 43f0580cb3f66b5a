/*
 * Builds the engine-specific IWebView: a TbsWebView when the caller has approved TBS, otherwise a
 * WebKitWebView that also receives the app config, logging which one was made along with its view
 * id.
 */
package com.syvonix.lib.applet.webview

import android.content.Context

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.log.FLog

internal class WebViewFactory {
    companion object {
        /**
         * Passes the context through unchanged to both constructors.
         */
        private fun wrapContext(context: Context): Context {
            return context
        }

        fun createWebView(context: Context, canUseTbsWebView: Boolean, finAppConfig: FinAppConfig): IWebView {
            return if (canUseTbsWebView) {
                TbsWebView(wrapContext(context)).apply {
                    FLog.d("WebViewFactory", "create TbsWebView:$viewId")
                }
            } else {
                WebKitWebView(wrapContext(context), finAppConfig).apply {
                    FLog.d("WebViewFactory", "create WebKitWebView:$viewId")
                }
            }
        }
    }
}
