package app.camera;

import android.os.Handler;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import app.tasks.RunnableTask;

/**
 * Statistics kept by key and written, encrypted, to a file: RunnableTask kind 25 writes them while
 * dirty and repeats every minute while running. With no entry limit every entry is written.
 */
public class StatsCache {
    public volatile boolean running = true;
    public volatile boolean dirty;
    public final ConcurrentHashMap<String, StatEntry> entries = new ConcurrentHashMap<>();
    public final String key;
    public final File file;
    public final Handler handler;
    public final Runnable flushTask = new RunnableTask(25, this);

    public StatsCache(File file, String key, Handler handler) {
        this.file = file;
        this.key = key;
        this.handler = handler;
    }

    /** Counts one more value under the key. */
    public void add(String name, long value, long now) {
        StatEntry entry = entries.get(name);
        if (entry == null) {
            entries.put(name, new StatEntry(1, value, now));
        } else {
            entry.count++;
            entry.total += value;
            entry.timestamp = now;
        }
        dirty = true;
    }

    /** The most entries kept, 0 for no limit. */
    public long maxEntries() {
        return 0;
    }
}
