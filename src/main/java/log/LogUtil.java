package log;

import android.util.Log;

/** The camera code's log. */
public final class LogUtil {
    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
