package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.store.SignUtils

/** Asks the store for one review (trial) version of an applet, by its sequence. */
class AppletInfoVersionReq(val appId: String, val sequence: Int, val userId: String) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        sign = SignUtils.signParams(
            sdkSecret, encryptionType,
            "appId=$appId", "sequence=$sequence", "timestamp=$timestamp", "userId=$userId", "uuid=$uuid"
        )
    }
}
