/*
 * Describes one menu entry read by Gson from keys that match the property names. Every field is
 * nullable, so an absent key leaves that field null.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchMenuInfoItem(
    @field:SerializedName("id")
    val id: String?,
    @field:SerializedName("name")
    val name: String?,
    @field:SerializedName("image")
    val image: String?,
    @field:SerializedName("darkImage")
    val darkImage: String?,
    @field:SerializedName("isBuiltin")
    val isBuiltin: Boolean?
)
