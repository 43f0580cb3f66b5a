package com.syvonix.lib.applet.api.crypto;

import java.util.UUID;

/** Text helpers of the crypto API. */
public final class StringBuilderUtils {
    private StringBuilderUtils() {
    }

    /** A new random UUID string; what says how it is made is only for the reader. */
    public static String randomUuid(String how) {
        return UUID.randomUUID().toString();
    }
}
