// Stands in for CameraX (outside code that no registry serves): one edge of a camera stream's processing
// graph (its stream spec, transform, crop, rotation and mirroring), which hands out the input surface
// request and the output surfaces and tells its listeners when it is invalidated or closed.
package processing;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Size;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

import core.SurfaceOutputInfo;
import impl.CameraInternal;
import impl.StreamSpec;

public final class SurfaceEdge {
    /** The request for the edge's input surface. */
    public static final class SurfaceRequest {
        public final Size resolution;
        public final CameraInternal camera;
        public final boolean isRgba;

        SurfaceRequest(Size resolution, CameraInternal camera, boolean isRgba) {
            this.resolution = resolution;
            this.camera = camera;
            this.isRgba = isRgba;
        }
    }

    /** A surface handed to the processor for one output. */
    public static final class SurfaceOutput {
        public final int format;
        public final SurfaceOutputInfo info;

        SurfaceOutput(int format, SurfaceOutputInfo info) {
            this.format = format;
            this.info = info;
        }
    }

    public final int targets;
    public final int format;
    public final StreamSpec streamSpec;
    public final Matrix sensorToBufferTransform;
    public final boolean hasCameraTransform;
    public final Rect cropRect;
    public final int rotationDegrees;
    public final int targetRotation;
    public final boolean mirroring;
    public final List<Runnable> invalidationListeners = new ArrayList<>();
    private final List<Runnable> outputListeners = new ArrayList<>();
    public boolean closed;

    public SurfaceEdge(int targets, int format, StreamSpec streamSpec, Matrix sensorToBufferTransform,
            boolean hasCameraTransform, Rect cropRect, int rotationDegrees, int targetRotation, boolean mirroring) {
        this.targets = targets;
        this.format = format;
        this.streamSpec = streamSpec;
        this.sensorToBufferTransform = sensorToBufferTransform;
        this.hasCameraTransform = hasCameraTransform;
        this.cropRect = cropRect;
        this.rotationDegrees = rotationDegrees;
        this.targetRotation = targetRotation;
        this.mirroring = mirroring;
    }

    public SurfaceRequest createSurfaceRequest(CameraInternal camera, boolean isRgba) {
        return new SurfaceRequest(streamSpec.resolution, camera, isRgba);
    }

    public ListenableFuture<SurfaceOutput> createSurfaceOutput(int format, SurfaceOutputInfo info, Object unused) {
        if (closed) {
            return CallbackToFutureAdapter.getFuture(c -> c.setException(new IllegalStateException("Edge is closed")));
        }
        return CallbackToFutureAdapter.getFuture(c -> c.set(new SurfaceOutput(format, info)));
    }

    /** Runs the listener when this edge is invalidated or closed. */
    public void addOutputListener(Runnable listener) {
        outputListeners.add(listener);
    }

    public void invalidate() {
        for (Runnable listener : new ArrayList<>(invalidationListeners)) listener.run();
        for (Runnable listener : new ArrayList<>(outputListeners)) listener.run();
    }

    public void close() {
        closed = true;
        for (Runnable listener : new ArrayList<>(outputListeners)) listener.run();
    }
}
