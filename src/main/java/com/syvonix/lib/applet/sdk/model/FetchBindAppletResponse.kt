/*
 * Holds one page of bound applet items together with the total applet count reported beside them.
 */
package com.syvonix.lib.applet.sdk.model

data class FetchBindAppletResponse(
    val items: List<FetchBindAppletInfo>,
    val total: Int          // 小程序总数量
)
