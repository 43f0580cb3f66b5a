// Stands in for CameraX (outside code that no registry serves): its log.
package logging;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
