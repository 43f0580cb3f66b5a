// Stands in for CameraX (outside code that no registry serves): run when a node's input edge is invalidated;
// kind 0 invalidates every output edge of the map.
package processing;

public final class InvalidationListener implements Runnable {
    private final int kind;
    private final OutputMap outputs;

    public InvalidationListener(int kind, OutputMap outputs) {
        this.kind = kind;
        this.outputs = outputs;
    }

    @Override
    public void run() {
        if (kind == 0) {
            for (SurfaceEdge edge : outputs.values()) {
                edge.invalidate();
            }
        }
    }
}
