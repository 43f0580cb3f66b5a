package app.tasks;

import android.os.Handler;

/**
 * A font request's callback (payload) with the handler its result is posted on (DispatchTask kind 0
 * delivers a loaded typeface to it).
 */
public final class HttpRequest {
    public final Object payload;
    public final Handler handler;

    public HttpRequest(Object payload, Handler handler) {
        this.payload = payload;
        this.handler = handler;
    }
}
