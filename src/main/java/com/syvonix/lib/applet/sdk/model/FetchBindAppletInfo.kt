/*
 * Holds one bound applet read by Gson. Setting apiServer stores it and prefixes the server onto a
 * logo that does not start with "http". displayStatus maps the raw status number to an
 * AppletStatus.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchBindAppletInfo(
    val miniAppId: String,          // 小程序 ID
    val name: String,               // 名称
    val appClass: String,           // 分组
    @field:SerializedName("displayStatus")
    private var tmpStatus: Int,     // 状态
    val desc: String,               // 小程序描述
    val detailDesc: String,         // 小程序详情
    var logo: String,               // 小程序头像地址
    val isForbidden: Boolean        // 已被禁止
) {

    var apiServer: String = ""
        internal set(value) {
            field = if (value.endsWith("/")) {
                value.substring(0, value.length - 1)
            } else {
                value
            }
            if (!logo.startsWith("http")) {
                logo = "$field$logo"
            }
        }

    val displayStatus: AppletStatus?
        get() {
            AppletStatus.values().forEach {
                // Matches by ordinal, so status 1 gives the second constant, and any number with
                // no matching ordinal returns null.
                if (it.ordinal == tmpStatus) {
                    return it
                }
            }
            return null
        }
}
