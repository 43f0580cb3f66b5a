package baseverify;

import android.content.Context;
import android.content.pm.PackageManager;

import app.bridge.platform.FaceSdkManager;

/** The device check before a face scan: -1 when the device has no front camera, else 1. */
public final class EnvChecker {
    private EnvChecker() {
    }

    public static int check(int kind) {
        Context context = FaceSdkManager.getInstance().getContext();
        if (context == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return -1;
        }
        return 1;
    }
}
