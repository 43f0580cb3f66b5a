package com.syvonix.lib.applet.api.crypto;

import java.util.UUID;

/** Text helpers of the crypto API. */
public final class StringBuilderUtils {
    private StringBuilderUtils() {
    }

    /** A new random UUID string; the argument only describes it. */
    public static String randomUuid(String how) {
        return UUID.randomUUID().toString();
    }
}
