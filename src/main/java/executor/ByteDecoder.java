package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The face flow's background worker: tasks run one at a time, in order, off the caller's thread. */
public final class ByteDecoder {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "dtf-worker");
        thread.setDaemon(true);
        return thread;
    });

    private ByteDecoder() {
    }

    public static void execute(Runnable task) {
        WORKER.execute(task);
    }
}
