package com.syvonix.lib.applet.net;

/**
 * Told of the response of a FinHttpManager request.
 */
public interface FinHttpResponseCallback {
    void onResponse(FinHttpResponse response);
}
