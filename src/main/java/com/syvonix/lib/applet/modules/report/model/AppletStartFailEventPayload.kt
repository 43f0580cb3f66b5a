package com.syvonix.lib.applet.modules.report.model

/**
 * Payload for applet_start_fail events: why the start failed.
 */
data class AppletStartFailEventPayload(
    private val desc: String
) : EventPayload() {
    override fun toString(): String {
        return "AppletStartFailEventPayload(desc=$desc)"
    }
}
