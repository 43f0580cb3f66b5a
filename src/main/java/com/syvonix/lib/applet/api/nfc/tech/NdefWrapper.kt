/*
 * Gives an Ndef tag the NfcTechWrapper interface, and only writeRecords does real work. The
 * raw-exchange and parameter methods answer FUNCTION_NOT_SUPPORT at once without touching the tag,
 * so callers must use writeRecords for this technology.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog

internal class NdefWrapper private constructor(override val tech: Ndef) :
    NfcTechWrapper<Ndef>() {

    override fun setTimeout(timeout: Int, callback: NfcTechRegistry.Callback<Unit>) {
        callback.onError(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    override fun getMaxTransceiveLength(callback: NfcTechRegistry.Callback<Int>) {
        callback.onError(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    override fun getHistoricalBytes(callback: NfcTechRegistry.Callback<ByteArray>) {
        callback.onError(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    override fun transceive(bytes: ByteArray, callback: NfcTechRegistry.Callback<ByteArray>) {
        callback.onError(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    /**
     * Wraps all the records into one NdefMessage and writes it over the connection. An empty array
     * or a closed connection throws inside the try and ends as SYSTEM_INTERNAL_ERROR. An exception
     * without a message is sent as an empty string, where the other wrappers pass null.
     */
    override fun writeRecords(
        records: Array<NdefRecord>,
        callback: NfcTechRegistry.Callback<Unit>
    ) {
        try {
            val message = NdefMessage(records)
            tech.writeNdefMessage(message)
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NdefWrapper", null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message ?: "")
        }
    }

    companion object Factory {

        fun fromTag(tag: Tag): NdefWrapper? =
            Ndef.get(tag)?.let { NdefWrapper(it) }

    }

}
