package com.syvonix.lib.applet.main

import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Gives the WebViews of this process their own data folder (cookies, storage, cache) under a
 * suffix, so that applets of different stores keep their data apart. Android takes a suffix only
 * before the first WebView of the process exists.
 */
object WebViewDataDirectoryHelper {

    private const val TAG = "WebViewDataDirectory"

    @JvmStatic
    fun setDataDirectorySuffix(context: Context, suffix: String?, isDisableTbs: Boolean) {
        if (suffix.isNullOrBlank() || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        try {
            android.webkit.WebView.setDataDirectorySuffix(suffix)
        } catch (e: Exception) {
            FLog.e(TAG, "system WebView suffix in ${context.packageName}", e)
        }
        if (!isDisableTbs) {
            try {
                com.tencent.smtt.sdk.WebView.setDataDirectorySuffix(suffix)
            } catch (e: Throwable) {
                FLog.e(TAG, "X5 WebView suffix", e)
            }
        }
    }
}
