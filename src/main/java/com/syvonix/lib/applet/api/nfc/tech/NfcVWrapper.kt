package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.NfcV

/**
 * Created only through fromTag; raw frames and their length limit.
 */
internal class NfcVWrapper private constructor(override val tech: NfcV) :
    NfcTechWrapper<NfcV>() {

    override fun getMaxTransceiveLength(callback: NfcTechRegistry.Callback<Int>) =
        answer(callback) { tech.maxTransceiveLength }

    override fun transceive(bytes: ByteArray, callback: NfcTechRegistry.Callback<ByteArray>) =
        answer(callback) { tech.transceive(bytes) }

    companion object Factory {

        /**
         * Null when the tag does not support NfcV.
         */
        fun fromTag(tag: Tag): NfcVWrapper? =
            NfcV.get(tag)?.let { NfcVWrapper(it) }
    }
}
