package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.tech.TagTechnology

/**
 * A registry entry backed by one of the platform's tag technologies.
 */
internal abstract class NfcTechWrapper<T : TagTechnology> : NfcTechRegistry<T> {

    abstract val tech: T
}
