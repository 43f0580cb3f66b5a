package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler

/**
 * Publishes a page component's event to the host app's module that registered for it (see
 * [EventHelper]); an event the module can't take, a wrong signature or no module gives the
 * handler a null result.
 */
object EventBridge {

    fun publish(host: Host, event: String, params: String, viewIds: String?, handler: FinEventHandler, sign: String) {
        EventHelper.publish(host, event, params, viewIds, handler, sign)
    }
}
