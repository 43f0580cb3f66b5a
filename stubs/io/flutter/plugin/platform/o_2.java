// Stands in for the Flutter embedding's platform-view focus lambda (outside code that no registry
// serves): a view that takes focus becomes the controller's focused view.
package io.flutter.plugin.platform;

import android.view.View;

import channels.CreationRequest;

public final class o_2 implements View.OnFocusChangeListener {
    private final q_2 controller;
    private final CreationRequest request;
    private final int kind;

    public o_2(q_2 controller, CreationRequest request, int kind) {
        this.controller = controller;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            controller.focusedViewId = request.viewId;
        }
    }
}
