// Part of the applet store server's replacement (see StoreServer): the digests that sign store
// requests and the cipher of the encrypted-data wrapper, handed on to the JDK and BouncyCastle.
package com.syvonix.storeserver;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

final class StoreCrypto {

    private StoreCrypto() {
    }

    /** "SM" is SM3, any other type MD5; lower-case hex. */
    static String digest(String cryptType, String content) throws Exception {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        if ("SM".equals(cryptType)) {
            SM3Digest sm3 = new SM3Digest();
            sm3.update(data, 0, data.length);
            byte[] out = new byte[sm3.getDigestSize()];
            sm3.doFinal(out, 0);
            return StoreServer.hex(out);
        }
        return StoreServer.hex(MessageDigest.getInstance("MD5").digest(data));
    }

    /** Base64 of SM4 (ECB, PKCS7) under the MD5 of the store's secret. */
    static String encrypt(String secret, String plain) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
        cipher.init(true, new KeyParameter(MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8))));
        byte[] input = plain.getBytes(StandardCharsets.UTF_8);
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, output, 0);
        length += cipher.doFinal(output, length);
        return Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(output, length));
    }
}
