package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.store.SignUtils
import java.util.UUID

/** The device a private report is sent from. */
data class PrivateReportExp(val deviceId: String)

/** A private report as sent to the store: the record, signed with its time and uuid. */
data class PrivateReportReq(
    val record: PrivateReportRecord,
    val exp: PrivateReportExp
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        // The keys are in alphabetical order; the record and exp are objects, which are not signed.
        sign = SignUtils.signParams(sdkSecret, encryptionType, "timestamp=$timestamp", "uuid=$uuid")
    }

    /** Made again for a retry: a new uuid, signed anew. */
    fun resetData(sdkSecret: String, encryptionType: String) {
        uuid = UUID.randomUUID().toString()
        generateSign(sdkSecret, encryptionType)
    }
}
