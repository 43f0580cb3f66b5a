package com.syvonix.lib.applet.cert

/** What a domain check found for a URL the applet wants to reach. */
enum class DomainCheckResult {
    LEGAL,
    ILLEGAL_NOT_IN_DOMAIN_LIST,
    ILLEGAL_IN_BLACKLIST,
    ILLEGAL_PORT_EXCEEDS_LIMIT;

    /** The URL may be reached. */
    fun isAllowed(): Boolean = this == LEGAL
}
