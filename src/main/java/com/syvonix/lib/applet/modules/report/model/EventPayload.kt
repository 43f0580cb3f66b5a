package com.syvonix.lib.applet.modules.report.model

/**
 * The event-specific part of a reported applet event; this base form carries nothing.
 */
open class EventPayload
