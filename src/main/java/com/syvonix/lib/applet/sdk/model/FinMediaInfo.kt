/*
 * Holds a media type paired with the URL of that media, both mapped by Gson.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FinMediaInfo(
    @SerializedName("mediaType")
    val mediaType: FinMediaType,
    @SerializedName("mediaUrl")
    val mediaUrl: String
)
