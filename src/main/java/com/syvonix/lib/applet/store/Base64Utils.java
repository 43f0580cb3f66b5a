package com.syvonix.lib.applet.store;

import android.util.Base64;

/** Base64 of the store's data (certificates and keys). */
public final class Base64Utils {
    private Base64Utils() {
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
