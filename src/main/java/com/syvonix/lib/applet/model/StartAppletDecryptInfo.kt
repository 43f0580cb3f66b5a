package com.syvonix.lib.applet.model

/**
 * What an encrypted start request (a QR code or link) holds once decrypted: the store, the applet
 * (by id or code id), its version type and sequence, and whether the applet manager sent it.
 */
data class StartAppletDecryptInfo(
    val type: String?,
    val apiServer: String?,
    val appId: String?,
    val codeId: String?,
    val sequence: Int?,
    val isFromManager: Boolean = false
)
