package com.syvonix.lib.applet.modules.report.model

/**
 * Payload for applet_close events: when the applet started, how long (ms) it ran and its last path.
 */
data class AppletCloseEventPayload(
    private val start_time: Long,
    private val duration: Long,
    private val path: String
) : EventPayload() {
    override fun toString(): String {
        return "AppletCloseEventPayload(start_time=$start_time, duration=$duration, path=$path)"
    }
}
