package com.syvonix.lib.applet.rest.model

/**
 * The domains an applet may reach: web-view pages (business), each kind of service request, and the
 * black and white lists that apply to all of them. The store's applet info gives the last two
 * (whiteListDomains, blackListDomains).
 */
data class AppRuntimeDomain(
    val business: Business?,
    val service: Service?,
    val whitelist: DomainList?,
    val blacklist: DomainList?
) {
    data class Business(val domains: List<String>?)

    data class Service(
        val request: List<String>?,
        val socket: List<String>?,
        val download: List<String>?,
        val upload: List<String>?
    )

    data class DomainList(val domains: List<String>?)
}
