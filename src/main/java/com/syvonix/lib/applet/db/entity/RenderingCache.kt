package com.syvonix.lib.applet.db.entity

/**
 * A page's rendered content kept to show at the next start, keyed by id.
 */
data class RenderingCache(
    val id: String,
    val content: String?
)
