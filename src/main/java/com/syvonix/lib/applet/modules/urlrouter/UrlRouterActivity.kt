package com.syvonix.lib.applet.modules.urlrouter

import android.app.Activity
import android.os.Bundle
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

/**
 * Opens the applet a router link names, a link of the scheme fin_applet_router_url_scheme: the
 * home-screen shortcut that ShortcutHelper pins, or such a link an applet opens (DomainChecker).
 * The link is scheme://applet/appid/{appId}?path={page}&apiServer={store}; the applet is started
 * through the SDK's start (FinAppManager.startApplet, with its checks) at that page, and this
 * screen closes. A link naming no applet starts nothing.
 */
class UrlRouterActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        val segments = uri?.pathSegments.orEmpty()
        val appId = segments.getOrNull(1)
        if (uri != null && uri.host == "applet" && segments.firstOrNull() == "appid" && !appId.isNullOrEmpty()) {
            val request = IFinAppletRequest.fromAppId(uri.getQueryParameter("apiServer"), appId)
            uri.getQueryParameter("path")?.takeIf { it.isNotEmpty() }?.let {
                request.startParams = FinAppInfo.StartParams(it, null, null, null)
            }
            FinAppClient.finAppManager.startApplet(applicationContext, request)
        }
        finish()
    }
}
