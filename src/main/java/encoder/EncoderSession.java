package encoder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A video encoder's session: its state (6 timed out, 7 finished) under lock, and the listener that gets
 * its one result or error.
 */
public final class EncoderSession {
    /** Gets the encoded file and its cover, or nulls on an error. */
    public interface Listener {
        void onResult(String filePath, String coverPath);
    }

    public final Object lock = new Object();
    public int state;
    public Listener listener;
    public final AtomicBoolean errorReported = new AtomicBoolean();

    public EncoderSession(Listener listener) {
        this.listener = listener;
    }
}
