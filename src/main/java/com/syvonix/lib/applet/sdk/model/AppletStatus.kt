package com.syvonix.lib.applet.sdk.model

/**
 * Whether a bound applet is on show in the store; the store's displayStatus number is the ordinal.
 */
enum class AppletStatus {
    LISTED, UNLISTED
}
