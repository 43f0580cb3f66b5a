package com.syvonix.lib.applet.model

import java.io.Serializable

/**
 * A failure shown to the user: its code (9000 to 13030), a title and a message. Passed in intents.
 */
data class Error(
    val errCode: Int,
    val title: String?,
    val message: String?
) : Serializable
