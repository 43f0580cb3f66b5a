package com.syvonix.lib.applet.rest.model

/**
 * The applet framework (base library) version an applet runs on, and where its package is.
 */
data class FrameworkInfo(
    var version: String = "",
    var sequence: Int = 0,
    var downUrl: String = "",
    var downMd5: String = "",
    var ftpkgUrl: String? = null,
    var ftpkgSha256: String? = null,
    var password: String? = null
)
