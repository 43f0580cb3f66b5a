/*
 * Carries the page path and duration for an applet-hide event, with a readable string form.
 */
package com.syvonix.lib.applet.modules.report.model

data class AppletHideEventPayload(
    private val path: String?,
    private val duration: Long
) : EventPayload() {
    override fun toString(): String {
        return "AppletHideEventPayload(path=$path, duration=$duration)"
    }
}
