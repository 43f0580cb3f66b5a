package app.crypto;

/**
 * A crypto step that failed, named by its error code (Sm2Crypto: 10 no data, 18 empty data, 20 key
 * length, 11 key not uncompressed, 19 key not on the curve, 13 short output, 4 cipher failure).
 */
public final class CryptoException extends Exception {
    public final int code;

    public CryptoException(int code) {
        super("crypto error " + code);
        this.code = code;
    }

    public CryptoException(int code, Throwable cause) {
        super("crypto error " + code, cause);
        this.code = code;
    }
}
