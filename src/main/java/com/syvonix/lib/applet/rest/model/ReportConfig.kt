package com.syvonix.lib.applet.rest.model

/**
 * The store's report settings as the store sends them: the interval in seconds, the message size
 * in KB. A field the store leaves out is null.
 */
data class ReportConfig(
    val reportable: Boolean?,
    val reportCountThreshold: Int?,
    val reportInterval: Long?,
    val reportMsgSizeThreshold: Int?,
    val reportMsgTypes: List<String>?
)
