package app.camera;

import android.util.Base64;

/** Bytes as one line of Base64 text. */
public final class Encoding {
    public static String encode(byte[] bytes) {
        return bytes == null ? "" : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
