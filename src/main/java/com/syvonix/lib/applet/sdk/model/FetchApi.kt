package com.syvonix.lib.applet.sdk.model

import p5.b_2

/**
 * Both fields are nullable, so an entry may come with only a name, only a url, or neither.
 */
data class FetchApi(
    @b_2("apiName")
    val apiName: String?,
    @b_2("url")
    val url: String?
)
