package app.camera;

import android.util.Log;

/** The location core's error record. */
public final class ErrorLog {
    private ErrorLog() {
    }

    public static void record(String className, String method, Throwable t) {
        // Fixed tag, message "Class.method", stack trace attached.
        Log.e("AMapCore", className + "." + method, t);
    }
}
