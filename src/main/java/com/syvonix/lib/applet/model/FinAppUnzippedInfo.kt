package com.syvonix.lib.applet.model

/**
 * The record written beside an unpacked applet: which applet, version type, version and package
 * (MD5, SHA-256) it was unpacked from, and whether it was loaded as sub-packages.
 */
data class FinAppUnzippedInfo(
    val appId: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String,
    val appFtpkgSha256: String,
    val isSubpackagesLoad: Boolean
)

/**
 * The record written beside a sub-package loaded as a stream: which applet and package, from
 * which version and package file, and whether it was loaded whole.
 */
data class FinAppStreamLoadUnzippedInfo(
    val appId: String,
    val packageName: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String,
    val appFtpkgSha256: String,
    val isLoaded: Boolean
)
