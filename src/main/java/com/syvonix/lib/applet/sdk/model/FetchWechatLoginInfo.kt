/*
 * Holds login details mapped by Gson: an origin id, three page URLs and an optional list of extra
 * field-to-page URL pairs.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * The four strings are non-null in Kotlin, but Gson fills fields by reflection without that check,
 * so a missing key can still leave null.
 */
data class FetchWechatLoginInfo(
        @SerializedName("wechatOriginId")
        val wechatOriginId: String,
        @SerializedName("profileUrl")
        val profileUrl: String,
        @SerializedName("phoneUrl")
        val phoneUrl: String,
        @SerializedName("paymentUrl")
        val paymentUrl: String,
        @SerializedName("extUrls")
        val extUrls: List<WeChatLoginInfoExtUrls>?
) {
    data class WeChatLoginInfoExtUrls(
            @SerializedName("fieldName")
            val fieldName: String,
            @SerializedName("pageUrl")
            val pageUrl: String
    )
}
