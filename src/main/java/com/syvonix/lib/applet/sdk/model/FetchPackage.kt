/*
 * Holds one package entry that Gson parses from JSON, with each property bound to the key named in
 * its annotation.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a missing key leaves null, and fileUrl is the only var, so it can
 * be reassigned after parsing.
 */
data class FetchPackage(
        @SerializedName("fileMd5")
        val fileMd5: String?,
        @SerializedName("fileUrl")
        var fileUrl: String?,
        @SerializedName("filename")
        val filename: String?,
        @SerializedName("ftpkgUrl")
        val ftpkgUrl: String?,
        @SerializedName("ftpkgSha256")
        val ftpkgSha256: String?,
        @SerializedName("independent")
        val independent: Boolean?,
        @SerializedName("name")
        val name: String?,
        @SerializedName("pages")
        val pages: List<String>?,
        @SerializedName("root")
        val root: String?
)
