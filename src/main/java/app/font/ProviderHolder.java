/*
 * Acquires an unstable ContentProviderClient for the given Uri as soon as it is built. Both
 * branches of the mode check acquire it the same way, and the client is null if no provider
 * matches.
 */
package app.font;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;

public final class ProviderHolder {
    public final ContentProviderClient client;
    public final int mode;

    public ProviderHolder(Context context, Uri uri, int mode) {
        this.mode = mode;
        if (mode != 1) {
            this.client = context.getContentResolver().acquireUnstableContentProviderClient(uri);
        } else {
            this.client = context.getContentResolver().acquireUnstableContentProviderClient(uri);
        }
    }
}
