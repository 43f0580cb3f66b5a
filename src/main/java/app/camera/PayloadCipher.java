package app.camera;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/** AES (ECB, PKCS#5) under the given key; the output is Base64 text, so it can sit inside the JSON payload. */
public final class PayloadCipher implements ByteCipher {
    private final byte[] key;

    public PayloadCipher(byte[] key) {
        this.key = key;
    }

    @Override
    public byte[] encrypt(byte[] plain) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.encode(cipher.doFinal(plain), Base64.NO_WRAP);
    }
}
