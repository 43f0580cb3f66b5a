package com.syvonix.lib.applet.rest.model

/**
 * The store's settings for reporting events: whether to report, how many events and how many KB
 * to gather before sending, how often to send (seconds), and which event types; the store may
 * leave any out.
 */
data class ReportConfig(
    val reportable: Boolean?,
    val reportCountThreshold: Int?,
    val reportInterval: Long?,
    val reportMsgSizeThreshold: Int?,
    val reportMsgTypes: List<String>?
)
