// Stands in for the Flutter embedding's text input plug-in (outside code that no registry serves): the
// view that takes text (a), the input method manager (b), the input target (e), the client's
// configuration (f), its editing state (h), whether input must restart (i), the last state the
// framework sent (n) and the composing rectangle (l).
package io.flutter.plugin.editing;

import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.tasks.AlertBuilder;
import channels.EditingState;
import channels.InputConfiguration;

public class l_2 {
    public final View a;
    public final InputMethodManager b;
    public AlertBuilder e = new AlertBuilder(0, k_2.NO_TARGET);
    public InputConfiguration f;
    public f_2 h;
    public boolean i;
    public Object j;
    public Rect l;
    public EditingState n;
    public boolean o = true;
    /** The autofill configuration in use. */
    public InputConfiguration autofill;

    public l_2(View view) {
        this.a = view;
        this.b = (InputMethodManager) view.getContext().getSystemService("input_method");
        this.h = new f_2(view, null);
    }

    /** Drops the current client. */
    public void d() {
        e = new AlertBuilder(0, k_2.NO_TARGET);
        n = null;
    }

    /** Takes the client's autofill configuration. */
    public void e(InputConfiguration configuration) {
        autofill = configuration;
    }
}
