// Part of the applet store server's replacement (see StoreServer): the digests that sign store
// requests and the cipher of the encrypted-data wrapper, handed on to the JDK and BouncyCastle.
package com.syvonix.storeserver;

import org.bouncycastle.crypto.digests.SM3Digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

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

    static String encrypt(String secret, String plain) throws Exception {
        throw new UnsupportedOperationException("set when the SDK's EncryptInfo lands");
    }
}
