package codec;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import viewcheck.CheckSpec;

/** View, key and cipher helpers of the host's bridge. */
public final class ByteEncoder {
    private ByteEncoder() {
    }

    /** Whether the view or one of its descendants is of a type the spec names. */
    public static boolean containsViewOfType(View view, CheckSpec spec) {
        if (view == null) {
            return false;
        }
        if (spec.matches(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsViewOfType(group.getChildAt(i), spec)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An RSA public key from its Base64 X.509 form. */
    public static PublicKey parsePublicKey(String base64) throws Exception {
        byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /** AES/CBC decryption of Base64 text with the given key and IV texts. */
    public static String decrypt(String base64, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
