package app.device;

import android.os.Handler;

/** Where an opened camera device's callbacks run. */
public final class DeviceCallbacks {
    public final Handler handler;

    public DeviceCallbacks(Handler handler) {
        this.handler = handler;
    }
}
