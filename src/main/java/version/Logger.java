package version;

import android.util.Log;

/** Where a failed check in log mode is written. */
public final class Logger {
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
