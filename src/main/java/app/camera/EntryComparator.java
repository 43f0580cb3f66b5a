package app.camera;

import java.util.Comparator;

/** Kind 1: orders a cache's keys from the most recently updated entry to the oldest. */
public final class EntryComparator implements Comparator<Object> {
    private final int kind;
    private final StatsCache cache;

    public EntryComparator(int kind, StatsCache cache) {
        this.kind = kind;
        this.cache = cache;
    }

    @Override
    public int compare(Object a, Object b) {
        long first = cache.entries.get(a).timestamp;
        long second = cache.entries.get(b).timestamp;
        return kind == 1 ? Long.compare(second, first) : Long.compare(first, second);
    }
}
