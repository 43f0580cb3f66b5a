package com.syvonix.lib.applet.utils;

/**
 * The result of ZipUtils' unzip.
 */
public interface UnzipCallback {
    void onSuccess();

    void onFailure(String message);
}
