package camera;

import java.nio.charset.StandardCharsets;

import app.camera.Encoding;
import app.camera.HexUtils;
import app.camera.Md5Utils;

/** The login settings' key names, Base64 text and MD5 digests, as the bridge asks for them. */
public final class EncodingHelper {
    private EncodingHelper() {
    }

    public static String prefKey(String name) {
        return HexUtils.encodeKey(name);
    }

    public static String encode(byte[] bytes) {
        return Encoding.encode(bytes);
    }

    public static String digest(String text) {
        return Md5Utils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
