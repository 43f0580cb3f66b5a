// Stands in for CameraX's camera-device state callbacks (outside code that no registry serves): the
// callback for no listeners.
package camera;

import android.hardware.camera2.CameraDevice;

public final class NoOpStateCallback extends CameraDevice.StateCallback {
    @Override
    public void onOpened(CameraDevice camera) {
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
    }

    @Override
    public void onError(CameraDevice camera, int error) {
    }
}
