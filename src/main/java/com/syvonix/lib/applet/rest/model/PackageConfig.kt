/*
 * Two package settings that Gson maps from JSON keys of the same names; both are nullable, so
 * either may be absent.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class PackageConfig(
    @SerializedName("isLazyLoading")
    val isLazyLoading: Boolean?,
    @SerializedName("entryPagePath")
    val entryPagePath: String?
) {
    override fun toString(): String {
        return "PackageConfig(isLazyLoading=$isLazyLoading, entryPagePath=$entryPagePath)"
    }
}
