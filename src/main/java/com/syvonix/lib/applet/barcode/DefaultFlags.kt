/*
 * Supplies a BarcodeDecoder built with both flags true through one shared factory instance.
 */
package com.syvonix.lib.applet.barcode

private class DefaultFlags private constructor() : () -> BarcodeDecoder {
    override fun invoke(): BarcodeDecoder {
        return BarcodeDecoder(true, true)
    }

    companion object {
        @JvmField
        val instance = DefaultFlags()
    }
}
