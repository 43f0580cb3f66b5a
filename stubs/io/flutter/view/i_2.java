// Stands in for the Flutter embedding's accessibility bridge (outside code that no registry serves):
// the root view (a_4) that announces, events it sends, and the semantics actions it hands to the engine.
package io.flutter.view;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.FlutterJNI;

public class i_2 {
    public final View a_4;
    public final FlutterJNI jni;
    public final List<AccessibilityEvent> sent = new ArrayList<>();
    /** Actions performed on nodes, each {node id, action}. */
    public final List<int[]> actions = new ArrayList<>();

    public i_2(View root, FlutterJNI jni) {
        this.a_4 = root;
        this.jni = jni;
    }

    public AccessibilityEvent d(int virtualViewId, int eventType) {
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        event.setPackageName(a_4.getContext().getPackageName());
        event.setSource(a_4, virtualViewId);
        return event;
    }

    /** Performs an action (1 tap, 2 long press, 8 focus) on a node. */
    public void g(int nodeId, int action) {
        actions.add(new int[] {nodeId, action});
        if (action == c_2.TAP.value) {
            jni.dispatchSemanticsAction(nodeId, c_2.TAP);
        } else if (action == c_2.LONG_PRESS.value) {
            jni.dispatchSemanticsAction(nodeId, c_2.LONG_PRESS);
        }
    }

    public void h(AccessibilityEvent event) {
        sent.add(event);
    }
}
