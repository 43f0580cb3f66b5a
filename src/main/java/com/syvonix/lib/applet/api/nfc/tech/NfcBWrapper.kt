package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.NfcB
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.foundation

/**
 * Created only through fromTag; raw frames and their length limit.
 */
internal class NfcBWrapper private constructor(override val tech: NfcB) :
    NfcTechWrapper<NfcB>() {


    override fun getMaxTransceiveLength(callback: NfcTechRegistry.Callback<Int>) {
        callback.onSuccess(tech.maxTransceiveLength)
    }

    override fun transceive(bytes: ByteArray, callback: NfcTechRegistry.Callback<ByteArray>) {
        foundation {
            tech.transceive(bytes)
        }.onSuccess {
            callback.onSuccess(it)
        }.onFailure {
            FLog.w("NfcBWrapper", null, it)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, it.message)
        }.invoke()
    }

    companion object Factory {

        /**
         * Null when the tag does not support NfcB.
         */
        fun fromTag(tag: Tag): NfcBWrapper? =
            NfcB.get(tag)?.let { NfcBWrapper(it) }
    }
}
