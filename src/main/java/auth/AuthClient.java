package auth;

import android.content.Context;

/** The China Unicom one-tap login client: the app context and the caller's listener. */
public final class AuthClient {
    public final Context context;
    public TokenListener callback;

    public AuthClient(Context context, TokenListener callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }
}
