// Stands in for the Flutter embedding's resize-complete lambda (outside code that no registry serves):
// once a virtual display has its new size, the size in logical pixels is the resize call's answer.
package io.flutter.plugin.platform;

import java.util.HashMap;

import app.bridge.platform.PlatformBridge;
import replies.ResultHolder;

public final class p_2 implements Runnable {
    private final PlatformBridge bridge;
    private final b0_2 display;
    private final float density;
    private final ResultHolder holder;

    public p_2(PlatformBridge bridge, b0_2 display, float density, ResultHolder holder) {
        this.bridge = bridge;
        this.display = display;
        this.density = density;
        this.holder = holder;
    }

    @Override
    public void run() {
        HashMap<String, Double> size = new HashMap<>();
        size.put("width", (double) Math.round(display.width / density));
        size.put("height", (double) Math.round(display.height / density));
        holder.result.success(size);
    }
}
