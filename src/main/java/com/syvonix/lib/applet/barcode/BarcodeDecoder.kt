/*
 * Decodes barcodes from ARGB pixel frames with ZXing. The constructor fixes once which symbologies
 * the shared MultiFormatReader looks for. Each decode call wraps the pixels in a luminance source
 * and a hybrid binarizer before reading.
 */
package com.syvonix.lib.applet.barcode

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

internal class BarcodeDecoder(oneDimension: Boolean = true, qrCode: Boolean = true) {

    private val reader = MultiFormatReader()

    init {
        val formats = ArrayList<BarcodeFormat>()
        if (oneDimension) {
            formats.addAll(
                listOf(
                    BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E,
                    BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8,
                    BarcodeFormat.RSS_14,
                    BarcodeFormat.RSS_EXPANDED,
                    BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_93,
                    BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF,
                    BarcodeFormat.CODABAR
                )
            )
        }
        if (qrCode) {
            formats.add(BarcodeFormat.QR_CODE)
        }
        // Hints are set once here and kept for every call, because decodeWithState reuses the
        // stored hints instead of taking new ones.
        val hint = mapOf<DecodeHintType, Any>(DecodeHintType.POSSIBLE_FORMATS to formats, DecodeHintType.CHARACTER_SET to Charsets.UTF_8)

        reader.setHints(hint)
    }

    fun decode(width: Int, height: Int, argbPixels: IntArray): Result? {
        val source = RGBLuminanceSource(width, height, argbPixels)
        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
        // Any Throwable, not only NotFoundException, ends as null, so callers cannot tell a
        // missing code from a decoding error. The reset in finally clears the reader state before
        // the next frame.
        return try {
            reader.decodeWithState(binaryBitmap)
        } catch (ignore: Throwable) {
            // No code was found in the image
            null
        } finally {
            reader.reset()
        }
    }

}
