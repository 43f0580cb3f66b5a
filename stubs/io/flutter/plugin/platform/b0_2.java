// Stands in for the Flutter embedding's virtual display controller (outside code that no registry
// serves): a platform view shown in a virtual display drawn to a render target.
package io.flutter.plugin.platform;

import android.app.Dialog;
import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.view.View;

public class b0_2 {
    /** Follows the virtual displays' state (nothing to do here). */
    public static final VirtualDisplay.Callback i = new VirtualDisplay.Callback() {
    };

    /** The presentation that shows the view (none here: the view is kept as it is). */
    public Dialog a;
    public final VirtualDisplay display;
    public final g_2 view;
    public final j_2 target;
    public int width;
    public int height;
    private final int densityDpi;

    public b0_2(Context context, a delegate, VirtualDisplay display, g_2 view, j_2 target,
                View.OnFocusChangeListener focusListener, int viewId) {
        this.display = display;
        this.view = view;
        this.target = target;
        this.width = display.getDisplay().getWidth();
        this.height = display.getDisplay().getHeight();
        this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public View b() {
        return view.getView();
    }

    /** Resizes the display and its target, then runs onResized. */
    public void c(int width, int height, Runnable onResized) {
        this.width = width;
        this.height = height;
        target.n(width, height);
        display.resize(width, height, densityDpi);
        onResized.run();
    }

    /** Releases the display. */
    public void a() {
        display.release();
    }
}
