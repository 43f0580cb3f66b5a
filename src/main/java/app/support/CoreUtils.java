package app.support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** The camera code's main-thread executor and handler, and its argument check. */
public final class CoreUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private CoreUtils() {
    }

    /** Runs each task on the main thread, after what is already queued there. */
    public static Executor executor() {
        return MAIN::post;
    }

    /** A main-thread handler whose messages are not held back by display sync barriers. */
    public static Handler handler() {
        return Handler.createAsync(Looper.getMainLooper());
    }

    /** Throws IllegalArgumentException with the message unless ok. */
    public static void check(String message, boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }
}
