package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.store.SignUtils

/**
 * Asks the store which version of an applet this device gets, given the gray-release facts in
 * [version].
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

    /** The signing of the encrypted call, which carries the uuid that its reply must repeat. */
    fun generateSignV2(sdkSecret: String, encryptionType: String) = generateSign(sdkSecret, encryptionType)
}
