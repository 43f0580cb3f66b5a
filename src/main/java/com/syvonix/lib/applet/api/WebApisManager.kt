package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.AppletEvents

/**
 * The APIs a page calls from its own web view's bridge (not through the service): the same API
 * classes as the service's, answered through the page's bridge.
 */
class WebApisManager(
    host: Host,
    appletEvents: AppletEvents,
    finStoreConfig: FinStoreConfig
) : ApisManager(host, appletEvents, finStoreConfig)
