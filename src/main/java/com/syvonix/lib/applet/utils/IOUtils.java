/*
 * Static close helper: a close that throws an exception is swallowed, so the remaining streams in
 * the list are still closed.
 */
package com.syvonix.lib.applet.utils;

import java.io.Closeable;

public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Closes each non-null stream, ignoring the errors of closing.
     */
    public static void closeQuietly(Closeable... closeables) {
        // A null varargs array, passed explicitly from Java, returns at once instead of throwing.
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
