/*
 * A paged query for bound applets whose defaults request listed, non-forbidden applets on page 1,
 * with 20 items per page.
 */
package com.syvonix.lib.applet.sdk.model

data class FetchBindAppletRequest(
    var apiServer: String,
    var appClass: String,
    val appStatus: AppletStatus = AppletStatus.LISTED,
    var containForbidden: Boolean = false,
    val pageNo: Int = 1,
    val pageSize: Int = 20
)
