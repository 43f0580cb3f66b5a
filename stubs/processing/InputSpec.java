// Stands in for CameraX (outside code that no registry serves): the input of a processing node, its edge and the
// outputs wanted from it.
package processing;

import java.util.List;

import surface.OutConfig;

public final class InputSpec {
    public final SurfaceEdge surfaceEdge;
    public final List<OutConfig> outConfigs;

    public InputSpec(SurfaceEdge surfaceEdge, List<OutConfig> outConfigs) {
        this.surfaceEdge = surfaceEdge;
        this.outConfigs = outConfigs;
    }
}
