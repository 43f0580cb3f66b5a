// Stands in for CameraX (outside code that no registry serves): a task run on the main thread; kind 23 closes
// the output edges of a released processing node (the controller's third).
package androidx.activity;

import app.controller.MultiController;
import processing.OutputMap;
import processing.SurfaceEdge;

public final class d_2 implements Runnable {
    private final int kind;
    private final Object target;

    public d_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 23) {
            OutputMap outputs = (OutputMap) ((MultiController) target).third;
            if (outputs != null) {
                for (SurfaceEdge edge : outputs.values()) {
                    edge.close();
                }
            }
        }
    }
}
