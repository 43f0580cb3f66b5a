// Stands in for the Flutter embedding's platform view wrapper (outside code that no registry serves):
// the layout that holds an embedded view, d0 its render target, e0 its focus listener.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class l_2 extends FrameLayout {
    public j_2 d0;
    public k_2 e0;
    public Object touchProcessor;

    public l_2(Context context) {
        super(context);
    }

    public int getRenderTargetWidth() {
        return d0 instanceof render.SizedSurface ? ((render.SizedSurface) d0).getWidth() : 0;
    }

    public int getRenderTargetHeight() {
        return d0 instanceof render.SizedSurface ? ((render.SizedSurface) d0).getHeight() : 0;
    }

    public void setTouchProcessor(Object processor) {
        touchProcessor = processor;
    }

    /** The listener is told when focus moves into or out of this wrapper's views. */
    public void setOnDescendantFocusChangeListener(View.OnFocusChangeListener listener) {
        k_2 focusListener = (oldFocus, newFocus) -> listener.onFocusChange(this, newFocus != null && isAncestorOf(newFocus));
        e0 = focusListener;
        getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
    }

    private boolean isAncestorOf(View view) {
        for (Object parent = view; parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent == this) {
                return true;
            }
        }
        return false;
    }
}
