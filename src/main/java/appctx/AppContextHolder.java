package appctx;

import android.content.Context;

/** The application context, for the parts that are handed none. */
public final class AppContextHolder {
    public static Context context;
}
