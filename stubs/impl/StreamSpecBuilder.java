// Stands in for CameraX (outside code that no registry serves): builds a stream spec from another.
package impl;

import android.util.Size;

public final class StreamSpecBuilder {
    private Size resolution;

    public StreamSpecBuilder(StreamSpec from) {
        this.resolution = from.resolution;
    }

    public StreamSpecBuilder setResolution(Size resolution) {
        this.resolution = resolution;
        return this;
    }

    public StreamSpec build() {
        return new StreamSpec(resolution);
    }
}
