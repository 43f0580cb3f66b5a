package app.camera;

import android.os.Handler;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import app.tasks.RunnableTask;

/**
 * Log records written, encrypted, to a file: RunnableTask's default kind writes them while dirty and
 * repeats every minute until stopped.
 */
public final class LogBuffer {
    public volatile boolean stopped;
    public volatile boolean dirty;
    public final CopyOnWriteArrayList<LogRecord> records = new CopyOnWriteArrayList<>();
    public final String key;
    public final File file;
    public final Handler handler;
    public final Runnable flushTask = new RunnableTask(26, this);

    public LogBuffer(File file, String key, Handler handler) {
        this.file = file;
        this.key = key;
        this.handler = handler;
    }

    public void add(LogRecord record) {
        records.add(record);
        dirty = true;
    }
}
