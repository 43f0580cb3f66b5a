package com.syvonix.lib.applet.rest.model

/**
 * An applet's privacy setting as the store gives it, kept per appId.
 */
data class PrivacySetting(
    val appId: String,
    val content: String?
)
