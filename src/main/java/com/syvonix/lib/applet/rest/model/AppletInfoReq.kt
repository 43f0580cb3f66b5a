package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.store.SignUtils

/** A name and value the host adds to a store request (the user's id, plain or encrypted). */
data class AppletInfoReqExt(val key: String, val value: String)

/**
 * Asks the store for an applet's information by its code id (or QR code), as the given version
 * type, with the host's extra parameters.
 */
class AppletInfoReq(
    val apiServer: String,
    val codeId: String,
    val packageNames: List<String>,
    val params: List<AppletInfoReqExt>,
    val appType: String
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        sign = SignUtils.signParams(
            sdkSecret, encryptionType,
            "appType=$appType", "codeId=$codeId", "timestamp=$timestamp", "uuid=$uuid"
        )
    }
}

/** Asks the store for one sequence (version) of an applet under review. */
class AppletInfoVersionReq(
    val appId: String,
    val sequence: Int,
    val userId: String?
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        sign = SignUtils.signParams(
            sdkSecret, encryptionType,
            "appId=$appId", "sequence=$sequence", "timestamp=$timestamp", "uuid=$uuid"
        )
    }
}
