package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.NfcF

/**
 * Created only through fromTag; raw frames and their length limit, and the timeout.
 */
internal class NfcFWrapper private constructor(override val tech: NfcF) :
    NfcTechWrapper<NfcF>() {

    override fun setTimeout(timeout: Int, callback: NfcTechRegistry.Callback<Unit>) =
        answer(callback) { tech.timeout = timeout }

    override fun getMaxTransceiveLength(callback: NfcTechRegistry.Callback<Int>) =
        answer(callback) { tech.maxTransceiveLength }

    override fun transceive(bytes: ByteArray, callback: NfcTechRegistry.Callback<ByteArray>) =
        answer(callback) { tech.transceive(bytes) }

    companion object Factory {

        /**
         * Null when the tag does not support NfcF.
         */
        fun fromTag(tag: Tag): NfcFWrapper? =
            NfcF.get(tag)?.let { NfcFWrapper(it) }
    }
}
