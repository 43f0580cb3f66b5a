/*
 * Paging request: apiServer can be reassigned, while pageNo defaults to 1 and pageSize to 20.
 */
package com.syvonix.lib.applet.sdk.model

data class FavoriteAppletListRequest(
    var apiServer: String,
    val pageNo: Int = 1,
    val pageSize: Int = 20
)
