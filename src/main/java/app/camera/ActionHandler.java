package app.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The location core's action line, on the thread that makes it. */
public final class ActionHandler extends Handler {
    public final Context context;

    public ActionHandler(Context context) {
        super(Looper.myLooper());
        this.context = context;
    }
}
