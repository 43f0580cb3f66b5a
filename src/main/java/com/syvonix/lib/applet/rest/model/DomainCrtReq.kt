package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.store.SignUtils

/** A certificate the device holds for a domain, as sent to the store to be checked. */
data class ValidateDomainCrtValue(val crt: String, val expired: Boolean?)

/**
 * Sends the store the certificates an organization's applets hold, by domain; the store answers
 * with the ones to add, replace or drop (encoded, see DomainCrtListResp).
 */
class DomainCrtReq(
    val organId: String,
    val domainCrts: Map<String, ValidateDomainCrtValue>?
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        sign = SignUtils.signParams(sdkSecret, encryptionType, "organId=$organId", "timestamp=$timestamp", "uuid=$uuid")
    }
}

/** The store's answer to DomainCrtReq: each domain's certificate; a blank crt drops the domain. */
data class DomainCrtListResp(val domains: List<Item>?) {
    data class Item(val domain: String?, val crt: String?, val expired: Boolean?)
}
