package com.syvonix.lib.applet.modules.report.model

/**
 * Payload for page_show events: the page shown.
 */
data class PageShowEventPayload(
    private val page_id: String,
    private val page_path: String
) : EventPayload() {
    override fun toString(): String {
        return "PageShowEventPayload(page_id=$page_id, page_path=$page_path)"
    }
}
