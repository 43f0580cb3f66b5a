package com.syvonix.lib.applet.sdk.model

import p5.b_2

/**
 * All fields are nullable. Only fileUrl is var, and reassigning it changes equals and hashCode.
 */
data class FetchPackage(
        @b_2("fileMd5")
        val fileMd5: String?,
        @b_2("fileUrl")
        var fileUrl: String?,
        @b_2("filename")
        val filename: String?,
        @b_2("ftpkgUrl")
        val ftpkgUrl: String?,
        @b_2("ftpkgSha256")
        val ftpkgSha256: String?,
        @b_2("independent")
        val independent: Boolean?,
        @b_2("name")
        val name: String?,
        @b_2("pages")
        val pages: List<String>?,
        @b_2("root")
        val root: String?
)
