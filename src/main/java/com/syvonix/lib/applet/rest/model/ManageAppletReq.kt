package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.store.SignUtils

private fun BaseReq.signWith(sdkSecret: String, encryptionType: String, appId: String, ext: List<AppletInfoReqExt>) {
    timestamp = System.currentTimeMillis()
    val extParams = ext.sortedBy { it.key }.map { "${it.key}=${it.value}" }.toTypedArray()
    sign = SignUtils.signParams(sdkSecret, encryptionType, "appId=$appId", *extParams, "timestamp=$timestamp", "uuid=$uuid")
}

/** Asks the store for the applets a user manages (the user and server go in ext). */
class GetUserManageAppletListReq(val appId: String, val ext: List<AppletInfoReqExt>) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) = signWith(sdkSecret, encryptionType, appId, ext)
}

/** Asks the store for an applet's versions that a user may open (the user and server go in ext). */
class GetAppletVersionListReq(val appId: String, val ext: List<AppletInfoReqExt>) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) = signWith(sdkSecret, encryptionType, appId, ext)
}
