package app.camera;

import java.util.UUID;

import app.params.LoginParams;

/** Hex, id and settings-key helpers of the one-tap login. */
public final class HexUtils {
    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }

    /** A random 32-hex-digit id. */
    public static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The settings key a value is stored under: the name's MD5. */
    public static String encodeKey(String name) {
        return Md5Utils.md5Hex(name.getBytes());
    }

    /** Records the interface a login step calls ("interfaceType" and its time). */
    public static void markStep(LoginParams params, String step) {
        params.putString("interfaceType", step);
        params.putLong("interfaceTime", System.currentTimeMillis());
    }
}
