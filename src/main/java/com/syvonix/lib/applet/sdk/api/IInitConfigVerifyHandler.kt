package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig

/**
 * The host's own check of an offline SDK key: given the encoded nonce, it answers a map whose
 * "sign" must equal the nonce's digest.
 */
interface IInitConfigVerifyHandler {
    fun verify(context: Context, finStoreConfig: FinStoreConfig, encodedNonce: String): Map<String, Any>?
}
