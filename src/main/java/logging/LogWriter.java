/*
 * Logs an error with its throwable under one fixed tag, as "className.method".
 */
package logging;

import android.util.Log;

/** The location client's error log. */
public final class LogWriter {
    private LogWriter() {
    }

    public static void logError(String className, String method, Throwable t) {
        Log.e("AMapLocation", className + "." + method, t);
    }
}
