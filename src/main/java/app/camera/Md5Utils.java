/*
 * Digests bytes or a whole file with MD5 and renders the result through one shared hex routine.
 */
package app.camera;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests as lower-case hex. */
public final class Md5Utils {
    private Md5Utils() {
    }

    public static String md5Hex(byte[] data) {
        try {
            // Null only when the platform lacks MD5.
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** The file's MD5, or null when it cannot be read. */
    public static String fileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads 8 KB at a time, so large files are never held whole in memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            // A missing or unreadable file, or a null path, yields null instead of throwing.
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two digits per byte, high nibble first; masking drops sign extension, so -1 gives
            // "ff" and 0x0f keeps its leading zero as "0f".
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }
}
