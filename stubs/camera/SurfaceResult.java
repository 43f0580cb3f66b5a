// Stands in for CameraX (outside code that no registry serves): how a surface handed to the camera
// ended (code 0 used and released, 1 the request was cancelled).
package camera;

import android.view.Surface;

public final class SurfaceResult {
    public final int code;
    public final Surface surface;

    public SurfaceResult(int code, Surface surface) {
        this.code = code;
        this.surface = surface;
    }
}
