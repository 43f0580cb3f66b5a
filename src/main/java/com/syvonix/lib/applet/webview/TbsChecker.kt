/*
 * Decides whether the TBS engine may back a web view. isTbsAvailable probes the classpath, and
 * canUseTbsWithX5 adds config flags and the installed TBS version on top of that probe, returning
 * false at the first check that fails.
 */
package com.syvonix.lib.applet.webview

import android.content.Context

import com.syvonix.lib.applet.modules.log.FLog
import com.tencent.smtt.sdk.QbSdk

/**
 * 判断系统是否支持tbs webview
 */
object TbsChecker {

    /**
     * 判断系统是否有tbs jar包
     */
    fun isTbsAvailable(): Boolean {
        // Looking the class up by name avoids a hard link to it; a ClassNotFoundException yields
        // false.
        return try {
            Class.forName("com.tencent.smtt.sdk.WebView")
            true
        } catch (e: Exception) {
            false
        }
    }

    fun canUseTbsWithX5(context: Context, isDisableTbs: Boolean?, preferX5: Boolean?): Boolean {
        if (isDisableTbs == true) {
            return false
        }

        if (preferX5 == true) {
            return false
        }

        if (!isTbsAvailable()) {
            return false
        }

        val tbsVersion = QbSdk.getTbsVersion(context)
        if (tbsVersion <= 0) {
            FLog.d("TbsChecker", "canUseTbsWithX5:false tbsVersion:$tbsVersion")
            return false
        }

        return true
    }
}
