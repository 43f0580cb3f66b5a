package com.syvonix.lib.applet.modules.webview

import android.webkit.CookieManager
import android.webkit.ValueCallback

/**
 * Cookies of the applet's web views.
 */
class CookieHelper {

    /**
     * Clears every cookie; the callback gets whether any were removed.
     */
    fun removeAllCookies(callback: ValueCallback<Boolean>?) {
        CookieManager.getInstance().removeAllCookies(callback)
    }
}
