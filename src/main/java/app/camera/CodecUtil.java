package app.camera;

import java.nio.charset.StandardCharsets;

/**
 * Text and byte helpers of the location core. decode and decodeText take the core's hidden strings;
 * no decoder for them is written here, so both hand their argument back unchanged.
 */
public final class CodecUtil {
    private CodecUtil() {
    }

    public static String decode(String hidden) {
        return hidden;
    }

    public static String decodeText(String hidden) {
        return hidden;
    }

    /** UTF-8 text of the bytes; null stays null. */
    public static String toText(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
