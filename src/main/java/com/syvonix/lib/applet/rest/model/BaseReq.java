package com.syvonix.lib.applet.rest.model;

import java.util.UUID;

/**
 * A signed store request: each request names its fields, in key order, in its own sign; uuid and
 * timestamp make every signed request unique (an encrypted reply carries the uuid back).
 */
public abstract class BaseReq {
    private String uuid = UUID.randomUUID().toString();
    private long timestamp;
    private String sign = "";

    public abstract void generateSign(String sdkSecret, String encryptionType);

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getSign() { return sign; }
    public void setSign(String sign) { this.sign = sign; }
}
