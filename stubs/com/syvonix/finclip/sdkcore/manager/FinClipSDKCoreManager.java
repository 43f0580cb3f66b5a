// Stands in for the SDK's native crypto core (libsdkcore's FinClipSDKCoreManager), which no registry
// serves. Digests and ciphers are handed to BouncyCastle and the JDK: SM3, SHA-256, SM2 (C1C3C2,
// Base64), SM4 (ECB, PKCS7, marked hex, with this replacement's own content key) and zlib for the framework
// stream. It reads no SDK key and no certificate: the native core's key is not known, so decodeKey
// and decodeKeyBySM leave every key unread (null) and the callers' checks refuse.
package com.syvonix.finclip.sdkcore.manager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.InflaterOutputStream;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;

public class FinClipSDKCoreManager {

    /** Marks content that encodeContentBySM wrote. */
    private static final String SM_PREFIX = "__&SM&__";

    /** This replacement's own SM4 key for content it encodes itself; it opens nothing else. */
    private static final byte[] CONTENT_KEY = sm3("FinClipSDKCore replacement content key", 16);

    private final AtomicLong handles = new AtomicLong();
    private final Map<Long, OutputStream> streams = new ConcurrentHashMap<>();

    public String messageDigestBySM(String content) {
        return Hex.toHexString(sm3(content, 32));
    }

    public String messageDigestBySHA(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Hex.toHexString(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SM2-encrypts content for a public key given as Base64 of X||Y (or 04||X||Y). */
    public String encodeBySM2(String content, String publicKey) {
        try {
            byte[] key = Base64.getDecoder().decode(publicKey);
            if (key.length == 64) {
                byte[] full = new byte[65];
                full[0] = 4;
                System.arraycopy(key, 0, full, 1, 64);
                key = full;
            }
            X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
            ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
            ECPublicKeyParameters pub = new ECPublicKeyParameters(curve.getCurve().decodePoint(key), domain);
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(pub, new SecureRandom()));
            byte[] data = content.getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(engine.processBlock(data, 0, data.length));
        } catch (Exception e) {
            return null;
        }
    }

    public String encodeContentBySM(String content) {
        try {
            return SM_PREFIX + Hex.toHexString(sm4(true, content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Decodes what encodeContentBySM wrote, marked with the SM prefix; unmarked content is plain. */
    public String decodeContentBySM(String content) {
        if (!content.startsWith(SM_PREFIX)) {
            return content;
        }
        try {
            byte[] plain = sm4(false, Hex.decode(content.substring(SM_PREFIX.length())));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The SDK key and certificate decoder: the native core's key is not known, so nothing is read. */
    public String decodeKey(String key) {
        return null;
    }

    /** As decodeKey, for keys encoded with SM. */
    public String decodeKeyBySM(String key) {
        return null;
    }

    /** Starts inflating a zlib stream into the file at path; the handle names it in the calls below. */
    public long makeDecompressStart(String path) throws IOException {
        long handle = handles.incrementAndGet();
        streams.put(handle, new InflaterOutputStream(new FileOutputStream(path)));
        return handle;
    }

    public void makeDecompressUpdate(long handle, byte[] data, int count) throws IOException {
        streams.get(handle).write(data, 0, count);
    }

    public void makeDecompressEnd(long handle) throws IOException {
        OutputStream stream = streams.remove(handle);
        if (stream != null) {
            stream.close();
        }
    }

    private static byte[] sm3(String content, int length) {
        SM3Digest digest = new SM3Digest();
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return length == out.length ? out : java.util.Arrays.copyOf(out, length);
    }

    private static byte[] sm4(boolean encrypt, byte[] data) throws Exception {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
        cipher.init(encrypt, new KeyParameter(CONTENT_KEY));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        length += cipher.doFinal(out, length);
        return java.util.Arrays.copyOf(out, length);
    }
}
