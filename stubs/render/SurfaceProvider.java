// Stands in for the Flutter embedding's render target surface (outside code that no registry serves).
package render;

import android.view.Surface;

public interface SurfaceProvider {
    Surface getSurface();

    void scheduleFrame();
}
