package com.syvonix.lib.applet.sdk.api

/**
 * How a host's network handler ended a call it took over.
 */
enum class DelegateResult {
    SUCCESS,
    FAILURE
}
