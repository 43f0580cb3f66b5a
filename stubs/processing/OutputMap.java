// Stands in for CameraX (outside code that no registry serves): a processing node's outputs, each config
// with its edge.
package processing;

import java.util.HashMap;

import surface.OutConfig;

public final class OutputMap extends HashMap<OutConfig, SurfaceEdge> {
    public OutputMap(OutputMap from) {
        if (from != null) {
            putAll(from);
        }
    }
}
