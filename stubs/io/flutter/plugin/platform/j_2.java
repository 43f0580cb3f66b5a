// Stands in for the Flutter embedding's platform view render target (outside code that no registry
// serves): n resizes it, f is its texture id.
package io.flutter.plugin.platform;

import android.view.Surface;

public interface j_2 {
    void n(int width, int height);

    long f();

    Surface getSurface();

    void release();
}
