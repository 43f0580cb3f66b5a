package app.sessions;

import android.view.Surface;

/** One output of a capture session: its surface and, for a logical camera, the physical camera it comes from. */
public final class OutputConfig {
    public final Impl impl;

    public OutputConfig(Surface surface, String physicalCameraId) {
        this.impl = new Impl(surface, physicalCameraId);
    }

    public static final class Impl {
        private final Surface surface;
        private final String physicalCameraId;

        Impl(Surface surface, String physicalCameraId) {
            this.surface = surface;
            this.physicalCameraId = physicalCameraId;
        }

        public Surface getSurface() {
            return surface;
        }

        public String getPhysicalCameraId() {
            return physicalCameraId;
        }
    }
}
