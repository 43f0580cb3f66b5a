package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppInfo

object RefererUtils {

    /**
     * The Referer an applet's network calls carry: its store server, id and version, as
     * "{apiServer}/{appId}/{version}/page-frame.html"; empty when the applet has no id.
     */
    @JvmStatic
    fun getReferer(finAppInfo: FinAppInfo?): String {
        val appId = finAppInfo?.appId
        if (appId.isNullOrEmpty()) {
            return ""
        }
        val server = finAppInfo.finStoreConfig?.apiServer.orEmpty().trimEnd('/')
        val version = finAppInfo.appVersion.orEmpty().ifEmpty { "0" }
        return "$server/$appId/$version/page-frame.html"
    }
}
