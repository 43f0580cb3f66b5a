// Stands in for CameraX (outside code that no registry serves): the callback of an output surface's future;
// kind 5 hands the surface to the processing node's processor (the controller's first).
package core;

import android.util.Log;

import app.controller.MultiController;
import processing.SurfaceEdge;
import processing.SurfaceProcessor;

public final class FutureCallbackAdapter {
    private final MultiController node;
    private final int kind;
    private final SurfaceEdge edge;

    public FutureCallbackAdapter(MultiController node, int kind, SurfaceEdge edge) {
        this.node = node;
        this.kind = kind;
        this.edge = edge;
    }

    public void onSuccess(Object surfaceOutput) {
        if (kind == 5 && surfaceOutput != null) {
            ((SurfaceProcessor) node.first).onOutputSurface(surfaceOutput);
        }
    }

    public void onFailure(Throwable t) {
        Log.w("SurfaceProcessorNode", "Downstream node failed to provide Surface. target " + edge.targets, t);
    }
}
