/*
 * Keeps one static LruCache shared process-wide, holding at most 10 entries before it evicts the
 * least recently used one.
 */
package cache;

import android.util.LruCache;

public abstract class CacheHolder {
    public static final LruCache cache = new LruCache<Object, Object>(10);
}
