// Stands in for the Flutter plug-ins' generated error type (outside code that no registry serves): an
// error with a code, message and details that a channel handler sends back to the Dart app as
// [code, message, details]; any other failure goes back as [its text, its class name, its cause and stack].
package o7;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class x_2 extends RuntimeException {
    public final String code;
    public final Object details;

    public x_2(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    /** The reply that reports the failure to the Dart app. */
    public static List<Object> wrap(Throwable t) {
        List<Object> error = new ArrayList<>(3);
        if (t instanceof x_2) {
            error.add(((x_2) t).code);
            error.add(t.getMessage());
            error.add(((x_2) t).details);
        } else {
            error.add(t.toString());
            error.add(t.getClass().getSimpleName());
            error.add("Cause: " + t.getCause() + ", Stacktrace: " + Log.getStackTraceString(t));
        }
        return error;
    }
}
