package com.syvonix.lib.applet.db.entity

/**
 * An event waiting to be reported to the store at apiUrl; payload is the event as JSON.
 */
data class ReportEvent(
    val id: String,
    val apiUrl: String,
    val eventType: String,
    val payload: String?
)
