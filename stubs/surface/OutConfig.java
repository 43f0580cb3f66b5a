// Stands in for CameraX (outside code that no registry serves): what one output of a processing node is
// to be (its crop, size, rotation, mirroring, targets and format).
package surface;

import android.graphics.Rect;
import android.util.Size;

public final class OutConfig {
    public final int targets;
    public final int format;
    public final Rect cropRect;
    public final Size size;
    public final int rotationDegrees;
    public final boolean mirroring;
    public final boolean respectInputCrop;

    public OutConfig(int targets, int format, Rect cropRect, Size size, int rotationDegrees, boolean mirroring, boolean respectInputCrop) {
        this.targets = targets;
        this.format = format;
        this.cropRect = cropRect;
        this.size = size;
        this.rotationDegrees = rotationDegrees;
        this.mirroring = mirroring;
        this.respectInputCrop = respectInputCrop;
    }
}
