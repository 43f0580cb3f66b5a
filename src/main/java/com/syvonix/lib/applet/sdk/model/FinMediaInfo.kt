package com.syvonix.lib.applet.sdk.model

import p5.b_2

/**
 * Both fields are non-null, and equality compares mediaType and mediaUrl together.
 */
data class FinMediaInfo(
    @b_2("mediaType")
    val mediaType: FinMediaType,
    @b_2("mediaUrl")
    val mediaUrl: String
)
