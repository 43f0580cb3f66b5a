// Stands in for CameraX (outside code that no registry serves): what an output surface is made for.
package core;

import android.graphics.Rect;
import android.util.Size;

import impl.CameraInternal;

public final class SurfaceOutputInfo {
    public final Size inputSize;
    public final Rect inputCropRect;
    public final CameraInternal camera;
    public final int rotationDegrees;
    public final boolean mirroring;

    public SurfaceOutputInfo(Size inputSize, Rect inputCropRect, CameraInternal camera, int rotationDegrees, boolean mirroring) {
        this.inputSize = inputSize;
        this.inputCropRect = inputCropRect;
        this.camera = camera;
        this.rotationDegrees = rotationDegrees;
        this.mirroring = mirroring;
    }
}
