package app.camera;

import java.util.Map;

import app.controller.MultiController;
import processing.SurfaceEdge;

/**
 * Kind 8: when an output edge of a processing node is invalidated, its surface is made anew from the
 * node's input edge (while the input edge is open).
 */
public final class EdgeInvalidatedAction implements Runnable {
    private final MultiController node;
    private final SurfaceEdge inputEdge;
    private final Map.Entry entry;
    private final int kind;

    public EdgeInvalidatedAction(MultiController node, SurfaceEdge inputEdge, Map.Entry entry, int kind) {
        this.node = node;
        this.inputEdge = inputEdge;
        this.entry = entry;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 8 && !inputEdge.closed && !((SurfaceEdge) entry.getValue()).closed) {
            node.attachSurface(inputEdge, entry);
        }
    }
}
