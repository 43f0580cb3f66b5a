package com.syvonix.lib.applet.client;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One applet store (server) the SDK talks to. Its files are kept under a folder named by
 * storeName, the MD5 of apiServer, so each server's applets, frameworks and caches stay apart.
 */
public class FinStoreConfig {
    /** storeName of the local applets' store, whose apiServer is "localApplets". */
    public static final String LOCAL_FIN_STORE_NAME_MD5 = md5("localApplets");

    private String sdkKey;
    private String sdkSecret;
    private String apiServer;
    private String apmServer;
    private String apiPrefix;
    private String fingerprint;
    /** "MD5" or "SM": how request signs are made. */
    private String cryptType;
    private boolean encryptServerData;
    private boolean encryptUserId;
    private boolean offline;
    private boolean externalVerify;
    private String storeName;

    public FinStoreConfig(String sdkKey, String sdkSecret, String apiServer, String apmServer, String apiPrefix,
                          String fingerprint, String cryptType) {
        this(sdkKey, sdkSecret, apiServer, apmServer, apiPrefix, fingerprint, cryptType, false);
    }

    public FinStoreConfig(String sdkKey, String sdkSecret, String apiServer, String apmServer, String apiPrefix,
                          String fingerprint, String cryptType, boolean encryptServerData) {
        this.sdkKey = sdkKey;
        this.sdkSecret = sdkSecret;
        this.apiServer = apiServer;
        this.apmServer = apmServer;
        this.apiPrefix = apiPrefix;
        this.fingerprint = fingerprint;
        this.cryptType = cryptType;
        this.encryptServerData = encryptServerData;
        this.storeName = md5(apiServer);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSdkKey() { return sdkKey; }
    public String getSdkSecret() { return sdkSecret; }
    public String getApiServer() { return apiServer; }
    public String getApmServer() { return apmServer; }
    public String getApiPrefix() { return apiPrefix; }
    public String getFingerprint() { return fingerprint; }
    public String getCryptType() { return cryptType; }
    public boolean getEncryptServerData() { return encryptServerData; }
    public boolean getEncryptUserId() { return encryptUserId; }
    public void setEncryptUserId(boolean encryptUserId) { this.encryptUserId = encryptUserId; }
    public boolean isOffline() { return offline; }
    public void setOffline(boolean offline) { this.offline = offline; }
    public boolean getExternalVerify() { return externalVerify; }
    public void setExternalVerify(boolean externalVerify) { this.externalVerify = externalVerify; }
    public String getStoreName() { return storeName; }
}
