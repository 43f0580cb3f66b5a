package com.syvonix.lib.applet.rest.model;

import java.util.UUID;

/**
 * A signed store request: each request names itself with a fresh uuid, and generateSign stamps
 * the time and signs the request's fields with the store's secret (SignUtils.signParams).
 */
public abstract class BaseReq {

    private long timestamp;
    private String sign = "";
    private String uuid = UUID.randomUUID().toString();

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public abstract void generateSign(String sdkSecret, String encryptionType);
}
