package com.syvonix.lib.applet.rest.model

/**
 * One (sub)package of an applet: its file, its root folder and the pages it holds.
 */
data class Package(
    val name: String?,
    val root: String?,
    val pages: List<String>?,
    val filename: String?,
    var fileUrl: String?,
    val fileMd5: String?,
    val ftpkgUrl: String?,
    val ftpkgSha256: String?,
    val independent: Boolean?
) {
    /** The archive's password, set once the package is downloaded. */
    var password: String? = null
}
