package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.NfcB

/**
 * Created only through fromTag; raw frames and their length limit.
 */
internal class NfcBWrapper private constructor(override val tech: NfcB) :
    NfcTechWrapper<NfcB>() {

    override fun getMaxTransceiveLength(callback: NfcTechRegistry.Callback<Int>) =
        answer(callback) { tech.maxTransceiveLength }

    override fun transceive(bytes: ByteArray, callback: NfcTechRegistry.Callback<ByteArray>) =
        answer(callback) { tech.transceive(bytes) }

    companion object Factory {

        /**
         * Null when the tag does not support NfcB.
         */
        fun fromTag(tag: Tag): NfcBWrapper? =
            NfcB.get(tag)?.let { NfcBWrapper(it) }
    }
}
