package com.syvonix.lib.applet.modules.report.model

/**
 * The event-specific part of a reported applet event; every form carries the network it was
 * recorded on (net_name, such as "wifi" or "4g"), which the recorder fills in.
 */
open class EventPayload {
    var net_name: String? = null
}
