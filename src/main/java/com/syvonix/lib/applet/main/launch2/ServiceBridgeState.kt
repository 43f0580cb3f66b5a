package com.syvonix.lib.applet.main.launch2

import com.syvonix.lib.applet.jsbridge.JsEventListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/**
 * The service has reported itself ready (its serviceReady event, with that event's data): the
 * data goes back to the service as onServiceReadyDone, and the runtime goes on to the first page.
 */
class ServiceBridgeState(
    host: Host,
    jsEventListener: JsEventListener,
    private val readyData: String?
) : AbsFinAppletState(host) {

    override fun onCreate() {
        super.onCreate()
        hostRuntime.onServiceReadyDone(readyData, false)
        hostRuntime.onServiceReady()
    }
}
