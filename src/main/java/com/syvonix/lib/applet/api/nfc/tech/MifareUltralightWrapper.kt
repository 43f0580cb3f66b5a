/*
 * Exposes a MifareUltralight connection through the NfcTechWrapper callbacks. Each method runs one
 * platform call and either reports its value with onSuccess or reports any Throwable as
 * SYSTEM_INTERNAL_ERROR with its message. The private constructor leaves fromTag as the only way
 * to build an instance.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.MifareUltralight
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.foundation

internal class MifareUltralightWrapper private constructor(override val tech: MifareUltralight) :
    NfcTechWrapper<MifareUltralight>() {

    /**
     * The new timeout applies to later transceive calls on this same tech object.
     */
    override fun setTimeout(timeout: Int, callback: NfcTechRegistry.Callback<Unit>) {
        try {
            tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("MifareUltralightWrapper", null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getMaxTransceiveLength(callback: NfcTechRegistry.Callback<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("MifareUltralightWrapper", null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    /**
     * Failures of the exchange, such as a lost tag, are reported through onError.
     */
    override fun transceive(bytes: ByteArray, callback: NfcTechRegistry.Callback<ByteArray>) {
        foundation {
            tech.transceive(bytes)
        }.onSuccess {
            callback.onSuccess(it)
        }.onFailure {
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, it.message)
        }.invoke()
    }

    companion object Factory {

        /**
         * Yields null when the tag does not enumerate MifareUltralight.
         */
        fun fromTag(tag: Tag): MifareUltralightWrapper? =
            MifareUltralight.get(tag)?.let { MifareUltralightWrapper(it) }
    }

}
