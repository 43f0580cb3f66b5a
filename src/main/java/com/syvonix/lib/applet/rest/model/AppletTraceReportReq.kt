/*
 * Holds the fields of an applet trace report and signs them. generateSign sets a fresh timestamp
 * and then signs the request fields, sorted by key, with the SDK secret.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.store.SignUtils

data class AppletTraceReportReq(
        val recordId: String,
        val miniAppId: String,
        val deviceId: String,
        val sdkVersion: String,
        val deviceOs: String,
        val screen: String,
        val netName: String,
        val userId: String
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        // The pairs are listed in alphabetical key order, and the timestamp is assigned just
        // before so that the signed value matches the stored field.
        val params = arrayOf(
                "deviceId=" + deviceId,
                "deviceOs=" + deviceOs,
                "miniAppId=" + miniAppId,
                "netName=" + netName,
                "recordId=" + recordId,
                "screen=" + screen,
                "sdkVersion=" + sdkVersion,
                "timestamp=" + timestamp,
                "userId=" + userId,
                "uuid=" + uuid
        )
        sign = SignUtils.signParams(sdkSecret, encryptionType, *params)
    }
}
