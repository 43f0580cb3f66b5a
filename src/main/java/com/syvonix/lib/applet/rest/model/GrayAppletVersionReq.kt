package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.store.SignUtils

/** One fact about the device or user that a gray (staged) release may be aimed at. */
data class GrayAppletVersionConfig(var key: String, var value: Any?)

/** Extra request data of a gray-release request (none is sent yet). */
class Exp

/**
 * Asks the store for the release of an applet meant for this device and user: a gray release
 * when the facts in version match its rule, else the general one.
 */
class GrayAppletVersionReq(
    val appId: String,
    val version: List<GrayAppletVersionConfig>,
    val exp: Exp
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        sign = SignUtils.signParams(sdkSecret, encryptionType, "appId=$appId", "timestamp=$timestamp", "uuid=$uuid")
    }

    /** The sign of the encrypted request, which also covers the facts sent. */
    fun generateSignV2(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        val facts = version.joinToString("&") { "${it.key}=${it.value}" }
        sign = SignUtils.signParams(
            sdkSecret, encryptionType, "appId=$appId", "timestamp=$timestamp", "uuid=$uuid", "version=$facts"
        )
    }
}
