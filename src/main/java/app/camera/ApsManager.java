package app.camera;

import android.content.Context;

/**
 * The location core: its thread (LocationWorkerThread, mode 1) sets up the action handler and the
 * action task; locate() then asks for a position, answered on that thread.
 */
public final class ApsManager {
    public final Context context;
    public final LocationWorkerThread thread;
    public ActionHandler actionHandler;
    public ActionTask actionTask;

    public ApsManager(Context context) {
        this.context = context.getApplicationContext();
        this.thread = new LocationWorkerThread(this);
    }

    public void start() {
        thread.start();
    }

    public void stop() {
        thread.quitSafely();
    }

    /** Posts a locate action; the listener gets the position, or null when none is known. */
    public void locate(LocationManager.Listener listener) {
        actionHandler.post(() -> listener.onLocation(actionTask.locate(context)));
    }
}
