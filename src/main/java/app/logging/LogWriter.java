package app.logging;

import android.util.Log;

/** The location core's error log. */
public final class LogWriter {
    private LogWriter() {
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
