package com.syvonix.lib.applet.api.i;

/** Shared string-building helpers. */
public final class b_2 {
    private b_2() {
    }

    /** Appends a then b to builder and returns the whole text. */
    public static String u(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }
}
