package authn;

import android.content.Context;

import app.storage.KvStore;
import executor.ByteDecoder;

/** The one-tap login's core: set up once per app, it prepares the app id and the key store in the background. */
public final class AuthnManager {
    public final Context context;

    public AuthnManager(Context context) {
        this.context = context.getApplicationContext();
        KvStore.context = this.context;
        ByteDecoder.execute(new AidInitTask(this));
    }
}
