package com.syvonix.lib.applet.sdk.model

import p5.b_2

/**
 * Both fields are nullable, so a missing isLazyLoading stays null rather than false.
 */
data class FetchPackageConfig(
        @b_2("isLazyLoading")
        val isLazyLoading: Boolean?,
        @b_2("entryPagePath")
        val entryPagePath: String?
)
