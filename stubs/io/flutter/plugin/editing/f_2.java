// Stands in for the Flutter embedding's listenable editing state (outside code that no registry
// serves): the text being edited, with its composing region, told to the listening input plug-ins.
package io.flutter.plugin.editing;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import channels.EditingState;

public class f_2 {
    public final View view;
    public String text = "";
    public int composingStart = -1;
    public int composingEnd = -1;
    private final List<l_2> listeners = new ArrayList<>();

    public f_2(View view, EditingState state) {
        this.view = view;
        if (state != null) {
            f(state);
        }
    }

    public void a(l_2 listener) {
        listeners.add(listener);
    }

    public void e(l_2 listener) {
        listeners.remove(listener);
    }

    /** Takes the framework's state. */
    public void f(EditingState state) {
        text = state.text;
        composingStart = state.composingStart;
        composingEnd = state.composingEnd;
    }
}
