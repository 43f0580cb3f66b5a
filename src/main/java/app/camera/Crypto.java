package app.camera;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES encryption of cached records, keyed by the MD5 of the key text; null when it fails. */
public final class Crypto {
    public static byte[] encrypt(byte[] data, String key) {
        try {
            byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            ErrorLog.record("Crypto", "encrypt", e);
            return null;
        }
    }
}
