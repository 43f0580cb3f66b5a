package com.syvonix.lib.applet.rest.model

/**
 * Where an applet's WeChat login, phone and payment pages are.
 */
data class WechatLoginInfo(
    val wechatOriginId: String?,
    val profileUrl: String?,
    val phoneUrl: String?,
    val paymentUrl: String?
)
