package com.syvonix.lib.applet.db.entity

/**
 * One line of the used-applet history: which applet a user opened, when last and how often.
 */
data class UsedApplet(
    val id: String,
    val timeLastUsed: Long,
    val numberUsed: Int,
    val userId: String?
)
