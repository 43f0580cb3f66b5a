/*
 * Writes info and debug lines to Android's log, printing a null message as the text "null".
 */
package common;

import android.util.Log;

/** The one-tap login SDK's log. */
public final class SdkLog {
    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
