package app.core;

import java.security.KeyPairGenerator;
import java.security.KeyStore;

/** The one-tap login's key in the Android key store. */
public final class ByteEncoder {
    static final String ALIAS = "CMCC_SDK_V1";

    private ByteEncoder() {
    }

    /**
     * Makes the login's RSA key pair in the Android key store unless it is there (or always, with
     * force); false when the key store is not available.
     */
    public static boolean generateKeyStore(boolean force) {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (!force && store.containsAlias(ALIAS)) {
                return true;
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(new android.security.keystore.KeyGenParameterSpec.Builder(ALIAS,
                    android.security.keystore.KeyProperties.PURPOSE_ENCRYPT | android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            generator.generateKeyPair();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
