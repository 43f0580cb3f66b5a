package com.syvonix.lib.applet.db.entity

/**
 * A certificate an organization pins for a domain. crt is stored encoded as the store sent it
 * and decoded by the crypto core on a copy before use.
 */
data class DomainCrt(
    val organId: String,
    var domain: String,
    var crt: String,
    val expired: Boolean
) {
    fun deepCopy(): DomainCrt = copy()
}
