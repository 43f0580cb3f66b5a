/*
 * Encodes a text holding Chinese characters as a 200x200 QR code and turns its module matrix into
 * ARGB pixels. A decoder built with both flags true must read back the exact text and the QR
 * format. A decoder built with its second flag false must return null for the same pixels.
 */
package com.syvonix.lib.applet.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

public class BarcodeDecoderTest {

    private static int[] pixels(BitMatrix matrix) {
        int[] argb = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Pixels are stored row by row at index y*width+x: set modules become opaque black
                // and all others opaque white.
                argb[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return argb;
    }

    @Test
    public void decodesQrCodeOnlyWhenAsked() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("applet://scan 扫码", BarcodeFormat.QR_CODE, 200, 200,
                java.util.Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int[] argb = pixels(matrix);
        Result result = new BarcodeDecoder(true, true).decode(200, 200, argb);
        assertEquals("applet://scan 扫码", result.getText());
        assertEquals(BarcodeFormat.QR_CODE, result.getBarcodeFormat());
        assertNull(new BarcodeDecoder(true, false).decode(200, 200, argb));
    }
}
