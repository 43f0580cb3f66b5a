package app.camera;

import android.os.Handler;

import java.io.File;

/** Statistics that expire (after 2 minutes in mode 0, 1 minute otherwise), at most 100 of them. */
public final class TimedStatsCache extends StatsCache {
    public final int mode;

    public TimedStatsCache(File file, String key, Handler handler, int mode) {
        super(file, key, handler);
        this.mode = mode;
    }

    @Override
    public long maxEntries() {
        return 100;
    }
}
