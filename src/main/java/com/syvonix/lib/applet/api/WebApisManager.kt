package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.api.domainparams.JsApiHandler
import com.syvonix.lib.applet.api.domainparams.NonBusinessDomainParamsApi
import com.syvonix.lib.applet.api.ui.HTMLWebViewApi
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.AppletEvents

/**
 * The APIs a page calls from its own web view's bridge (not through the service): the same API
 * classes as the service's, answered through the page's bridge. The H5 page of a page's web-view
 * element calls them too (WebViewUtils), with its JS-SDK (JsApiHandler, which hands other names to
 * the SDK's plug-in APIs) and the parameters of the page shown for a URL outside the business domains.
 * The page places its web-view element through them (HTMLWebViewApi).
 */
class WebApisManager(
    host: Host,
    appletEvents: AppletEvents,
    finStoreConfig: FinStoreConfig
) : ApisManager(host, appletEvents, finStoreConfig) {

    override fun createApis(): List<IApi> = super.createApis().let {
        it + JsApiHandler(host.activity, host, it.filterIsInstance<AppletApi>()) + NonBusinessDomainParamsApi(host.activity, host) +
            HTMLWebViewApi(host)
    }
}
