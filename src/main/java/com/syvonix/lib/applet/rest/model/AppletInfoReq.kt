package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.store.SignUtils

/** Asks the store for an applet's information by its code (or id) for one release type. */
class AppletInfoReq(
    val apiServer: String,
    val codeId: String,
    val urlExt: List<AppletInfoReqExt>,
    val paramExt: List<AppletInfoReqExt>,
    val appType: String
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        // The plain fields, keys in alphabetical order; the lists are not signed.
        sign = SignUtils.signParams(
            sdkSecret, encryptionType,
            "apiServer=$apiServer", "appType=$appType", "codeId=$codeId", "timestamp=$timestamp", "uuid=$uuid"
        )
    }
}
