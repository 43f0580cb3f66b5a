/*
 * Checks Sm2Crypto.sm2Encrypt against Bouncy Castle's SM2 engine. A ciphertext made for a fresh
 * sm2p256v1 key pair decrypts back to the message when read in C1C3C2 order. A key that is not an
 * uncompressed point is refused with CryptoException code 20.
 */
package app.net.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.crypto.CryptoException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.junit.Test;

public class Sm2CryptoTest {
    @Test
    public void encryptsInC1C3C2OrderForTheKeysOwner() throws Exception {
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        // getEncoded(false) gives the uncompressed point: a 0x04 prefix then the 32-byte x and y,
        // 65 bytes in all.
        byte[] publicKey = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        byte[] message = "report payload".getBytes(StandardCharsets.UTF_8);

        byte[] sealed = Sm2Crypto.sm2Encrypt(publicKey, message);

        // Decryption in C1C3C2 mode only recovers the message if the ciphertext has that component
        // order; other layouts fail its digest check.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, pair.getPrivate());
        assertArrayEquals(message, engine.processBlock(sealed, 0, sealed.length));
    }

    @Test
    public void refusesAKeyThatIsNotAnUncompressedPoint() {
        // 33 bytes starting with 0x02 is the length and marker of a compressed point, not the
        // 65-byte form the encryptor takes.
        byte[] compressed = new byte[33];
        compressed[0] = 0x02;
        try {
            Sm2Crypto.sm2Encrypt(compressed, new byte[] {1});
            fail();
        } catch (Throwable thrown) {
            // The cast means any other Throwable, including the AssertionError from fail(), ends
            // as a ClassCastException, so the test still fails.
            assertEquals(20, ((CryptoException) thrown).code);
        }
    }
}
