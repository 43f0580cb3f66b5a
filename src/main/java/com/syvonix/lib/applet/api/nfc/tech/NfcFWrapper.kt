package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.NfcF
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.foundation

/**
 * Created only through fromTag; raw frames and their length limit, and the timeout.
 */
internal class NfcFWrapper private constructor(override val tech: NfcF) :
    NfcTechWrapper<NfcF>() {

    override fun setTimeout(timeout: Int, callback: NfcTechRegistry.Callback<Unit>) {
        try {
            tech.timeout = timeout
        } catch (t: Throwable) {
            FLog.w("NfcFWrapper", null, t)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
            return
        }
        callback.onSuccess(Unit)
    }

    override fun getMaxTransceiveLength(callback: NfcTechRegistry.Callback<Int>) {
        callback.onSuccess(tech.maxTransceiveLength)
    }

    override fun transceive(bytes: ByteArray, callback: NfcTechRegistry.Callback<ByteArray>) {
        foundation {
            tech.transceive(bytes)
        }.onSuccess {
            callback.onSuccess(it)
        }.onFailure {
            FLog.w("NfcFWrapper", null, it)
            callback.onError(NfcErrorCode.SYSTEM_INTERNAL_ERROR, it.message)
        }.invoke()
    }

    companion object Factory {

        /**
         * Null when the tag does not support NfcF.
         */
        fun fromTag(tag: Tag): NfcFWrapper? =
            NfcF.get(tag)?.let { NfcFWrapper(it) }
    }
}
