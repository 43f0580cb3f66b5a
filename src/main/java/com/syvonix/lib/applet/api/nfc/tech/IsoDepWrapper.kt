/*
 * Adapts an Android IsoDep connection to the NfcTechWrapper interface, so each operation reports
 * through an NfcTechRegistry.Callback instead of returning or throwing. Every method works on the
 * one IsoDep held in tech, and the private constructor leaves fromTag as the only way to build
 * one. A Throwable from the platform call becomes SYSTEM_INTERNAL_ERROR carrying the exception
 * message.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.IsoDep
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.foundation

internal class IsoDepWrapper private constructor(override val tech: IsoDep) :
    NfcTechWrapper<IsoDep>() {

    override fun setTimeout(timeout: Int, callback: NfcTechRegistry.Callback<Unit>) {
        try {
            tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("IsoDepWrapper", null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getMaxTransceiveLength(callback: NfcTechRegistry.Callback<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("IsoDepWrapper", null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getHistoricalBytes(callback: NfcTechRegistry.Callback<ByteArray>) {
        try {
            callback.onSuccess(tech.historicalBytes)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("IsoDepWrapper", null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    /**
     * Sends the bytes to the card and hands back its reply. The platform call needs an open
     * connection, so calling this before connecting ends in onError.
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
         * Returns null when the tag does not list IsoDep, so callers must check the result before
         * use.
         */
        fun fromTag(tag: Tag): IsoDepWrapper? =
            IsoDep.get(tag)?.let { IsoDepWrapper(it) }

    }

}
