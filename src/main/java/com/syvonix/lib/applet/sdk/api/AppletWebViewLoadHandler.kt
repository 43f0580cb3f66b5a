/*
 * Decides whether an applet web view may load a URL and answers through a callback, so the
 * decision can arrive later from another thread; subclasses are created by reflection from a class
 * name.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

open class AppletWebViewLoadHandler {

    companion object {
        fun getInstance(className: String?): AppletWebViewLoadHandler? {
            if (className == null) return null
            return try {
                // As with the other handlers, any reflection or cast failure is printed and gives
                // null.
                Class.forName(className).newInstance() as AppletWebViewLoadHandler
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    fun interface UrlCanLoadCallback {
        /**
         * 参数[result]表示该url是否允许加载。
         * 当处理[AppletWebViewLoadHandler.webviewCanLoadUrl]接口的加载逻辑时间过长，需在其它线程回调该函数。
         */
        fun onResult(result: Boolean)
    }

    /**
     * 是否能够加载
     * @param context Context
     * @param appInfo FinAppInfo
     * @param url String 加载的url
     * @param callback UrlCanLoadCallback 当处理加载逻辑时间过长，需在其它线程回调该函数
     */
    open fun webviewCanLoadUrl(
        context: Context,
        appInfo: FinAppInfo,
        url: String,
        callback: UrlCanLoadCallback
    ) {
        // The default allows every URL and answers synchronously, before webviewCanLoadUrl
        // returns.
        callback.onResult(true)
    }
}
