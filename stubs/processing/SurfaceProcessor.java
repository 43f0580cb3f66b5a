// Stands in for CameraX (outside code that no registry serves): the processor of a camera stream's
// surfaces, handed the input request and each output surface.
package processing;

public interface SurfaceProcessor {
    void onInputSurface(SurfaceEdge.SurfaceRequest request);

    void onOutputSurface(Object surfaceOutput);

    void release();
}
