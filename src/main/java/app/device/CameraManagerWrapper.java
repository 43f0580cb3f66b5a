/*
 * Joins the system camera service, looked up from the context, to a caller-chosen Handler, so
 * camera code reaches both through one object.
 */
package app.device;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

/** The system camera manager, with the handler its callbacks run on. */
public final class CameraManagerWrapper {
    public final CameraManager manager;
    /**
     * Stored as given; nothing in this class posts to it.
     */
    public final Handler handler;

    private CameraManagerWrapper(CameraManager manager, Handler handler) {
        this.manager = manager;
        this.handler = handler;
    }

    public static CameraManagerWrapper create(Context context, Handler handler) {
        return new CameraManagerWrapper((CameraManager) context.getSystemService(Context.CAMERA_SERVICE), handler);
    }
}
