package com.syvonix.lib.applet.sdk.model

import p5.b_2

/**
 * Every field is nullable, so callers must handle missing values.
 */
data class FetchMenuInfoItem(
    @field:b_2("id")
    val id: String?,
    @field:b_2("name")
    val name: String?,
    @field:b_2("image")
    val image: String?,
    @field:b_2("darkImage")
    val darkImage: String?,
    @field:b_2("isBuiltin")
    val isBuiltin: Boolean?
)
