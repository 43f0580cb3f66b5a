/*
 * Encrypts data with SM2 under a 65-byte uncompressed public key using Bouncy Castle, and returns
 * the ciphertext reordered as C1C3C2. Bad input and failures surface as CryptoException codes.
 * sneakyThrow rethrows any throwable without a checked-exception declaration. Class initialization
 * also sets a Bouncy Castle system property for the whole JVM.
 */
package app.net.report;

import app.crypto.CryptoException;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2 cryptographic operations
 */
public abstract class Sm2Crypto {
    public static final int NONE_CODE;

    static {
        NONE_CODE = 0;
        "1234567812345678".getBytes();
        // A system property applies to the whole process, so this setting covers all Bouncy Castle
        // use, not only this class.
        System.setProperty("org.bouncycastle.asn1.allow_unsafe_integer", "true");
    }

    /**
     * SM2加密
     * @param publicKey 公钥
     * @param data 待加密数据
     * @return 加密数据
     */
    public static byte[] sm2Encrypt(byte[] publicKey, byte[] data) {
        try {
            // 0. 入参校验
            if (data == null) {
                throw new CryptoException(10);
            }
            if (data.length == 0) {
                throw new CryptoException(18);
            }
            // An uncompressed point is a 0x04 prefix byte plus a 32-byte X and a 32-byte Y, 65
            // bytes in all. A null key fails here with NullPointerException rather than a
            // CryptoException.
            if (publicKey.length != 65) {
                throw new CryptoException(20);
            }
            if (publicKey[0] != 0x04) {
                throw new CryptoException(11);
            }
            // 1. 加密公钥
            ECPublicKeyParameters pubParam;
            try {
                byte[] keyX = new byte[32];
                byte[] keyY = new byte[32];
                // X comes from bytes 1 to 32 and Y from bytes 33 to 64, each read as an unsigned
                // big-endian integer.
                System.arraycopy(publicKey, 1, keyX, 0, keyX.length);
                System.arraycopy(publicKey, keyX.length + 1, keyY, 0, keyY.length);
                BigInteger xPos = new BigInteger(1, keyX);
                BigInteger yPos = new BigInteger(1, keyY);
                // createPoint places the point on the sm2p256v1 curve. Any failure while building
                // the key becomes code 19.
                ECPoint g = ECNamedCurveTable.getParameterSpec("sm2p256v1").getCurve().createPoint(xPos, yPos);
                ECParameterSpec p256v1 = ECNamedCurveTable.getParameterSpec("sm2p256v1");
                ECDomainParameters ecParams = new ECDomainParameters(p256v1.getCurve(), p256v1.getG(),
                        p256v1.getN(), p256v1.getH(), p256v1.getSeed());
                pubParam = new ECPublicKeyParameters(g, ecParams);
            } catch (Exception e) {
                throw new CryptoException(19);
            }
            // 2. 创建引擎并初始化
            SM2Engine sm2engine = new SM2Engine();
            SecureRandom secureRandom = new SecureRandom();
            // true selects encryption. The fresh SecureRandom supplies a new ephemeral value on
            // each call, so equal inputs give different ciphertexts.
            sm2engine.init(true, new ParametersWithRandom(pubParam, secureRandom));
            // 3. 加密，并将 C1C2C3 重排为 C1C3C2
            byte[] encryptResult;
            try {
                byte[] in = sm2engine.processBlock(data, 0, data.length);
                // The engine's default layout is C1 (a 65-byte point), then C2 (the same length as
                // the data), then C3 (a 32-byte digest). Output under 97 bytes cannot hold C1 and
                // C3.
                if (in == null || in.length < 97) {
                    throw new CryptoException(13);
                }
                encryptResult = new byte[in.length];
                // For 10 bytes of data the engine returns 107 bytes. Bytes 0 to 64 stay in place,
                // bytes 75 to 106 (C3) move to 65 to 96, and bytes 65 to 74 (C2) move to 97 to
                // 106.
                System.arraycopy(in, 0, encryptResult, 0, 65);
                System.arraycopy(in, in.length - 32, encryptResult, 65, 32);
                System.arraycopy(in, 65, encryptResult, 97, in.length - 97);
            } catch (InvalidCipherTextException e) {
                // An encryption failure inside the engine becomes code 4, with the cause kept.
                throw new CryptoException(4, e);
            }
            return encryptResult;
        } catch (Throwable thrown) {
            // Every throwable, including the CryptoExceptions above, is rethrown unchanged, so
            // callers see its original type.
            throw sneakyThrow(thrown);
        }
    }

    // 抛出异常而不声明受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
