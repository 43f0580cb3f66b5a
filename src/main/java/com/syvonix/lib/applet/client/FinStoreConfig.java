/*
 * Describes one applet store server: its key and secret, its API and APM servers, its API prefix
 * and fingerprint, its sign type and its encryption and verify flags. The constructor works out
 * storeName once, from apiServer. apiServer has no setter, so the two cannot drift apart
 * afterwards.
 */
package com.syvonix.lib.applet.client;

import com.syvonix.lib.applet.utils.MD5Utils;

/**
 * One applet store (server) the SDK talks to. Its files are kept under a folder named by
 * storeName, the MD5 of apiServer, so each server's applets, frameworks and caches stay apart.
 */
public class FinStoreConfig {
    /** storeName of the local applets' store, whose apiServer is "localApplets". */
    public static final String LOCAL_FIN_STORE_NAME_MD5 = MD5Utils.getMD5String("localApplets");

    private String sdkKey;
    private String sdkSecret;
    private String apiServer;
    private String apmServer;
    private String apiPrefix;
    private String fingerprint;
    /** "MD5" or "SM": how request signs are made. */
    private String cryptType;
    /**
     * encryptServerData is fixed at construction. encryptUserId, offline and externalVerify start
     * false and can be switched on later through their setters.
     */
    private boolean encryptServerData;
    private boolean encryptUserId;
    private boolean offline;
    private boolean externalVerify;
    private String storeName;

    public FinStoreConfig(String sdkKey, String sdkSecret, String apiServer, String apmServer, String apiPrefix,
                          String fingerprint, String cryptType) {
        // The seven-argument form leaves encryptServerData false.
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
        // String.valueOf turns a null apiServer into the text "null", so a missing server still
        // gets a store name instead of throwing. Two configs with the same apiServer get the same
        // storeName.
        this.storeName = MD5Utils.getMD5String(String.valueOf(apiServer));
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
    /**
     * Computed the same way as LOCAL_FIN_STORE_NAME_MD5, so comparing the two strings tells
     * whether this is the local applets' store.
     */
    public String getStoreName() { return storeName; }
}
