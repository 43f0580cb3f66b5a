/*
 * Wraps a MifareClassic connection so that timeout, maximum transceive length and raw exchanges
 * report through NfcTechRegistry.Callback instead of throwing. Any Throwable from the platform
 * becomes SYSTEM_INTERNAL_ERROR with the exception message, which may be null.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.MifareClassic
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.foundation

internal class MifareClassicWrapper private constructor(override val tech: MifareClassic) :
    NfcTechWrapper<MifareClassic>() {

    override fun setTimeout(timeout: Int, callback: NfcTechRegistry.Callback<Unit>) {
        try {
            tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("MifareClassicWrapper", null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getMaxTransceiveLength(callback: NfcTechRegistry.Callback<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("MifareClassicWrapper", null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    /**
     * Passes the frame to the card unchanged. The connection must already be open, otherwise the
     * platform call fails and the failure reaches onError.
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
         * MifareClassic.get returns null both for tags without that technology and on devices
         * lacking MIFARE Classic support, so a null here does not prove the tag lacks it.
         */
        fun fromTag(tag: Tag): MifareClassicWrapper? =
            MifareClassic.get(tag)?.let { MifareClassicWrapper(it) }
    }

}
