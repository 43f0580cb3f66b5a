/*
 * Fetches a font from a font provider through FontsContractCompat, builds a Typeface from the
 * returned files and caches it by name. loadTypeface checks the LRU cache first and folds the
 * fetch status and the per-file statuses into one integer code. It creates and caches a Typeface
 * only when that code is 0. The executor runs at most one thread, made by FontThreadFactory, over
 * an unbounded queue.
 */
package app.font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class FontLoader {
    /**
     * Holds up to 16 typefaces keyed by the name given to loadTypeface, and evicts the least
     * recently used one.
     */
    public static final LruCache cache = new LruCache(16);
    /**
     * A core size of 0, a maximum of 1 and an unbounded deque mean that queued tasks run one at a
     * time on a single thread, which ends after 10000 ms idle.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 10000, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), new FontThreadFactory());

    static {
        ThreadPoolExecutor threadPoolExecutor = executor;
        threadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    public static final Object lock = new Object();
    public static final SimpleArrayMap helper = new SimpleArrayMap();

    /**
     * Returns a FontResult holding either a Typeface or a code: -1 if the provider package is not
     * found, -2 for fetch status 1, -3 for other fetch errors, negative file codes or a failed
     * build, 1 when no files come back, and a positive file code unchanged.
     */
    public static FontResult loadTypeface(String name, Context context, FontRequest fontRequest, int style) {
        LruCache lruCache = cache;
        Typeface typeface = (Typeface) lruCache.get(name);
        if (typeface != null) {
            return new FontResult(typeface);
        }
        FontFamilyResult response;
        try {
            response = FontsContractCompat.fetchFonts(context, null, fontRequest);
        } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(-1);
        }
        int code = response.getStatusCode();
        FontInfo[] data = response.getFonts();
        if (code != 0) {
            if (code != 1) {
                code = -3;
            } else {
                code = -2;
            }
        } else if (data != null) {
            FontInfo[] fontFileArr = data;
            if (fontFileArr.length != 0) {
                code = 0;
                int length = fontFileArr.length;
                int index = 0;
                // The first file with a non-zero status decides the result
                while (index < length) {
                    int status = fontFileArr[index].getResultCode();
                    if (status != 0) {
                        if (status < 0) {
                            code = -3;
                        } else {
                            code = status;
                        }
                        break;
                    }
                    index++;
                }
            } else {
                // A successful fetch that returns no files is treated as code 1.
                code = 1;
            }
        } else {
            code = 1;
        }
        if (code != 0) {
            return new FontResult(code);
        }

        // The cache is filled only when a Typeface was actually built, so a failed name is fetched
        // again on the next call.
        Typeface createFromFontInfo = TypefaceCompat.createFromFontInfo(context, null, data, style);
        if (createFromFontInfo != null) {
            lruCache.put(name, createFromFontInfo);
            return new FontResult(createFromFontInfo);
        }
        return new FontResult(-3);
    }
}
