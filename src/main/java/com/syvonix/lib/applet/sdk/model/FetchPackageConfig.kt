/*
 * Holds optional settings mapped by Gson, a lazy-loading flag and an entry page path, either of
 * which is null when its key is absent.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchPackageConfig(
        @SerializedName("isLazyLoading")
        val isLazyLoading: Boolean?,
        @SerializedName("entryPagePath")
        val entryPagePath: String?
)
