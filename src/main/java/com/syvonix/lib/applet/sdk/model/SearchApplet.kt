package com.syvonix.lib.applet.sdk.model

/** A search of a store's applets by words in their name. */
data class SearchAppletRequest(val apiServer: String, val text: String)

/** The applets a search found (their store information) and how many there are. */
data class SearchAppletResponse(val list: List<SearchAppletInfo>?, val total: Int)

/** One applet a search found. */
data class SearchAppletInfo(
    val appId: String?,
    val name: String?,
    val logo: String?,
    val description: String?
)

/** What a store read from a WeChat applet QR code: the applet and the store that has it. */
data class ParsedAppletInfo(val appId: String?, val apiServer: String?)
