// Stands in for the Flutter engine's texture registry (outside code that no registry serves): the
// surfaces the engine composes embedded views from.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    SurfaceProducer createSurfaceProducer();

    interface SurfaceProducer {
        long id();

        int getWidth();

        int getHeight();

        void setSize(int width, int height);

        Surface getSurface();

        void scheduleFrame();

        void release();
    }
}
