// Stands in for CameraX (outside code that no registry serves): a stream's specification (its resolution).
package impl;

import android.util.Size;

public final class StreamSpec {
    public final Size resolution;

    public StreamSpec(Size resolution) {
        this.resolution = resolution;
    }
}
