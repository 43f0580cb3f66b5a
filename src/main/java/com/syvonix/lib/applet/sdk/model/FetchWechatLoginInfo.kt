package com.syvonix.lib.applet.sdk.model

import p5.b_2

/**
 * The four URL fields are declared non-null, while extUrls alone may be null rather than empty.
 */
data class FetchWechatLoginInfo(
        @b_2("wechatOriginId")
        val wechatOriginId: String,
        @b_2("profileUrl")
        val profileUrl: String,
        @b_2("phoneUrl")
        val phoneUrl: String,
        @b_2("paymentUrl")
        val paymentUrl: String,
        @b_2("extUrls")
        val extUrls: List<WeChatLoginInfoExtUrls>?
) {
    data class WeChatLoginInfoExtUrls(
            @b_2("fieldName")
            val fieldName: String,
            @b_2("pageUrl")
            val pageUrl: String
    )
}
