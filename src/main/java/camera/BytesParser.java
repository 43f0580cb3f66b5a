package camera;

import android.util.Base64;

/** The bytes of a response's Base64 data. */
public final class BytesParser {
    private BytesParser() {
    }

    public static byte[] parse(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
