package app.core;

import java.security.PublicKey;

/** The login gateway's public keys (1024 and 2048 bit); none is known until one is set. */
public final class RsaKeyManager {
    public static RsaKeyManager instance;
    public PublicKey publicKey;
    public PublicKey publicKey2048;
}
