package encoding;

import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;

/** The first length bytes as one line of Base64 text. */
public final class ByteDecoder {
    private ByteDecoder() {
    }

    public static String toText(byte[] bytes, int length) throws IOException {
        if (bytes == null) {
            throw new IOException("no bytes");
        }
        return Base64.encodeToString(Arrays.copyOf(bytes, length), Base64.NO_WRAP);
    }
}
