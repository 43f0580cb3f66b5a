// Stands in for CameraX (outside code that no registry serves): its log, at debug, warning and error level.
package v2;

import android.util.Log;

import logging.Logger;

public final class CameraLog extends Logger {
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
