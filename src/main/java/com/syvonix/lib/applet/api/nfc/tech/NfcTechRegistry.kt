package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.NdefRecord
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import com.syvonix.lib.applet.api.nfc.NfcErrorCode

/**
 * The operations an applet can run on a connected NFC tech. A tech that lacks one answers
 * FUNCTION_NOT_SUPPORT.
 */
internal interface NfcTechRegistry<T> {

    interface Callback<T> {
        fun onSuccess(t: T)
        fun onError(error: NfcErrorCode, errMsg: String? = null)
    }

    /** The tech's name as applets give it ("NFC-A", "ISO-DEP" ...). */
    fun getTechName(): String

    fun isConnected(): Boolean

    fun connect(callback: Callback<Unit>)

    fun close(callback: Callback<Unit>)

    fun setTimeout(timeout: Int, callback: Callback<Unit>) =
        callback.onError(NfcErrorCode.FUNCTION_NOT_SUPPORT)

    fun getMaxTransceiveLength(callback: Callback<Int>) =
        callback.onError(NfcErrorCode.FUNCTION_NOT_SUPPORT)

    fun getHistoricalBytes(callback: Callback<ByteArray>) =
        callback.onError(NfcErrorCode.FUNCTION_NOT_SUPPORT)

    fun getSak(callback: Callback<Short>) = callback.onError(NfcErrorCode.FUNCTION_NOT_SUPPORT)

    fun getAtqa(callback: Callback<ByteArray>) = callback.onError(NfcErrorCode.FUNCTION_NOT_SUPPORT)

    fun transceive(bytes: ByteArray, callback: Callback<ByteArray>) =
        callback.onError(NfcErrorCode.FUNCTION_NOT_SUPPORT)

    fun writeRecords(records: Array<NdefRecord>, callback: Callback<Unit>) =
        callback.onError(NfcErrorCode.FUNCTION_NOT_SUPPORT)

    companion object {

        private val TECH_NAMES = mapOf(
            NfcA::class.java.name to "NFC-A", NfcB::class.java.name to "NFC-B",
            NfcF::class.java.name to "NFC-F", NfcV::class.java.name to "NFC-V",
            IsoDep::class.java.name to "ISO-DEP", Ndef::class.java.name to "NDEF",
            MifareClassic::class.java.name to "MIFARE Classic", MifareUltralight::class.java.name to "MIFARE Ultralight"
        )

        /** The tag's tech class names (as Tag.techList gives them) mapped to the names applets use. */
        fun techNames(): Map<String, String> = TECH_NAMES
    }
}
