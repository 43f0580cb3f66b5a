/*
 * One encryption step that payload code calls without knowing the algorithm; PayloadCipher
 * supplies AES with Base64 output.
 */
package app.camera;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/** Encrypts a payload part. */
public interface ByteCipher {
    /**
     * Implementations may throw these JCE exceptions; callers must handle them.
     */
    byte[] encrypt(byte[] plain) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
