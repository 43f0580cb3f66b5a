package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.store.SignUtils

private fun BaseReq.signWith(sdkSecret: String, encryptionType: String, appId: String) {
    timestamp = System.currentTimeMillis()
    // The plain fields, keys in alphabetical order; the ext list is not signed (as the store checks).
    sign = SignUtils.signParams(sdkSecret, encryptionType, "appId=$appId", "timestamp=$timestamp", "uuid=$uuid")
}

/** Asks the store for the applets a user manages (the user and server go in ext). */
class GetUserManageAppletListReq(val appId: String, val ext: List<AppletInfoReqExt>) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) = signWith(sdkSecret, encryptionType, appId)
}

/** Asks the store for an applet's versions that a user may open (the user and server go in ext). */
class GetAppletVersionListReq(val appId: String, val ext: List<AppletInfoReqExt>) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) = signWith(sdkSecret, encryptionType, appId)
}
