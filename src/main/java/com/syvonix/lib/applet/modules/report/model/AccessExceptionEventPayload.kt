package com.syvonix.lib.applet.modules.report.model

/**
 * Payload for access_exception events: the address that failed and why.
 */
data class AccessExceptionEventPayload(
    private val url: String,
    private val desc: String
) : EventPayload() {
    override fun toString(): String {
        return "AccessExceptionEventPayload(url=$url, desc=$desc)"
    }
}
