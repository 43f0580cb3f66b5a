// Stands in for CameraX's camera-device state callbacks (outside code that no registry serves): hands
// each state change to every callback of the list, in order.
package camera;

import android.hardware.camera2.CameraDevice;

import java.util.ArrayList;
import java.util.List;

public final class CombinedStateCallback extends CameraDevice.StateCallback {
    private final List<CameraDevice.StateCallback> callbacks = new ArrayList<>();

    public CombinedStateCallback(List list) {
        for (Object callback : list) {
            callbacks.add((CameraDevice.StateCallback) callback);
        }
    }

    @Override
    public void onOpened(CameraDevice camera) {
        for (CameraDevice.StateCallback callback : callbacks) callback.onOpened(camera);
    }

    @Override
    public void onClosed(CameraDevice camera) {
        for (CameraDevice.StateCallback callback : callbacks) callback.onClosed(camera);
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
        for (CameraDevice.StateCallback callback : callbacks) callback.onDisconnected(camera);
    }

    @Override
    public void onError(CameraDevice camera, int error) {
        for (CameraDevice.StateCallback callback : callbacks) callback.onError(camera, error);
    }
}
