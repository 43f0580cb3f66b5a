package app.device;

import android.hardware.camera2.CameraAccessException;

/** A camera2 access failure, with its reason (CameraAccessException's codes). */
public final class CameraAccessFailure extends Exception {
    public final int reason;

    public CameraAccessFailure(CameraAccessException cause) {
        super(cause.getMessage(), cause);
        this.reason = cause.getReason();
    }
}
