/*
 * Gson maps this nullable pair of apiName and url, each to a JSON key of the same name.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchApi(
    @SerializedName("apiName")
    val apiName: String?,
    @SerializedName("url")
    val url: String?
)
