package app.tracing;

import android.os.Build;
import android.os.Trace;

/** Helpers for android.os.Trace sections. */
public final class TraceUtils {
    /** Trace allows section names of at most 127 characters. */
    public static final int MAX_LABEL_LENGTH = 127;

    private TraceUtils() {
    }

    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= 29 && Trace.isEnabled();
    }

    public static String truncateLabel(String label) {
        return label.length() <= MAX_LABEL_LENGTH ? label : label.substring(0, MAX_LABEL_LENGTH);
    }
}
