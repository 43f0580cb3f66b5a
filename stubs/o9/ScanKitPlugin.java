// Stands in for the flutter_scankit plug-in and the HMS scan kit behind it (outside code that no
// registry serves): decoding and encoding of codes is handed on to ZXing (decode takes RGBA pixels,
// decodeYUV an NV21 frame, decodeBitmap an encoded image; encode gives the RGBA pixels of a QR code).
// The camera scan has no camera here: a mode keeps its state (started, paused, light), nothing is
// scanned, and picking a photo needs a picker this host does not have.
package o9;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

import o7.x_2;

public final class ScanKitPlugin implements a {
    /** A scanning mode's state. */
    static final class Mode {
        boolean scanning;
        boolean paused;
        boolean light;
    }

    private final Map<Long, Mode> modes = new HashMap<>();
    private long nextId = 1;

    private Mode mode(Long id) {
        Mode mode = modes.get(id);
        if (mode == null) {
            throw new x_2("NO_MODE", "No scan mode with id " + id, null);
        }
        return mode;
    }

    @Override
    public Long createDefaultMode() {
        long id = nextId++;
        modes.put(id, new Mode());
        return id;
    }

    private static Map<String, Object> read(LuminanceSource source) {
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            Map<String, Object> map = new HashMap<>();
            map.put("value", result.getText());
            map.put("format", result.getBarcodeFormat().name());
            return map;
        } catch (NotFoundException e) {
            return null;
        }
    }

    private static int[] argb(byte[] rgba, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16 | (rgba[4 * i + 1] & 0xff) << 8 | (rgba[4 * i + 2] & 0xff);
        }
        return pixels;
    }

    @Override
    public Map<String, Object> decode(byte[] data, Long width, Long height, Map<String, Object> options) {
        int w = width.intValue();
        int h = height.intValue();
        return read(new RGBLuminanceSource(w, h, argb(data, w, h)));
    }

    @Override
    public Map<String, Object> decodeBitmap(byte[] data, Map<String, Object> options) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new x_2("DECODE_FAILED", "The data is no image", null);
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return read(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
    }

    @Override
    public Map<String, Object> decodeYUV(byte[] data, Long width, Long height, Map<String, Object> options) {
        int w = width.intValue();
        int h = height.intValue();
        return read(new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false));
    }

    @Override
    public byte[] encode(String content, Long width, Long height, Map<String, Object> options) {
        int w = width.intValue();
        int h = height.intValue();
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h);
        } catch (WriterException | IllegalArgumentException e) {
            throw new x_2("ENCODE_FAILED", e.getMessage(), null);
        }
        byte[] rgba = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                byte value = matrix.get(x, y) ? 0 : (byte) 0xff;
                int i = 4 * (y * w + x);
                rgba[i] = value;
                rgba[i + 1] = value;
                rgba[i + 2] = value;
                rgba[i + 3] = (byte) 0xff;
            }
        }
        return rgba;
    }

    @Override
    public void disposeDefaultMode(Long id) {
        modes.remove(id);
    }

    @Override
    public void disposeCustomizedMode(Long id) {
        modes.remove(id);
    }

    @Override
    public void startScan(Long id, Long scanTypes, Map<String, Object> options) {
        mode(id).scanning = true;
    }

    @Override
    public void pauseContinuouslyScan(Long id) {
        mode(id).paused = true;
    }

    @Override
    public void resumeContinuouslyScan(Long id) {
        mode(id).paused = false;
    }

    @Override
    public void switchLight(Long id) {
        Mode mode = mode(id);
        mode.light = !mode.light;
    }

    @Override
    public void pickPhoto(Long id) {
        mode(id);
        throw new x_2("NO_PICKER", "Picking a photo needs a photo picker", null);
    }

    @Override
    public Boolean getLightStatus(Long id) {
        return mode(id).light;
    }
}
