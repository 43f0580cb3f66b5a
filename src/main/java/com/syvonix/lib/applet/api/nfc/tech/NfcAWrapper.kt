/*
 * Adapts an NfcA connection to the NfcTechWrapper callbacks and adds SAK and ATQA reads alongside
 * timeout, maximum length and raw exchange. Each method makes one platform call and sends the
 * value to onSuccess. Any Throwable becomes SYSTEM_INTERNAL_ERROR with its message.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.NfcA
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.foundation

internal class NfcAWrapper private constructor(override val tech: NfcA) :
    NfcTechWrapper<NfcA>() {

    override fun setTimeout(timeout: Int, callback: NfcTechRegistry.Callback<Unit>) {
        try {
            tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcAWrapper", null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getMaxTransceiveLength(callback: NfcTechRegistry.Callback<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcAWrapper", null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    /**
     * SAK and ATQA are values the tag reported when it was discovered, so these reads exchange no
     * frames with the card.
     */
    override fun getSak(callback: NfcTechRegistry.Callback<Short>) {
        try {
            callback.onSuccess(tech.sak)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcAWrapper", null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getAtqa(callback: NfcTechRegistry.Callback<ByteArray>) {
        try {
            callback.onSuccess(tech.atqa)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcAWrapper", null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    /**
     * Failures are logged with FLog before onError, so a failed exchange, for example with a tag
     * moved out of range, leaves a warning in the log.
     */
    override fun transceive(bytes: ByteArray, callback: NfcTechRegistry.Callback<ByteArray>) {
        foundation {
            tech.transceive(bytes)
        }.onSuccess {
            callback.onSuccess(it)
        }.onFailure {
            FLog.w("NfcAWrapper", null, it)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, it.message)
        }.invoke()
    }

    companion object Factory {

        /**
         * Returns null when the tag does not enumerate NfcA.
         */
        fun fromTag(tag: Tag): NfcAWrapper? =
            NfcA.get(tag)?.let { NfcAWrapper(it) }
    }

}
