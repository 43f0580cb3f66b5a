package app.request;

/** An encrypted request's parts: its AES key and IV, the fields, and the AES key wrapped for the gateway. */
public final class EncryptInfo {
    public byte[] aesKey;
    public byte[] aesIv;
    public RequestParams requestParams;
    public boolean forceHttps;
    public String keyType = "1";
    public String encryptedKey;
}
