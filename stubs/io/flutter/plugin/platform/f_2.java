// Stands in for the Flutter embedding's platform plug-in (outside code that no registry serves): the
// activity (a) whose window shows the system UI flags (e) that b() applies.
package io.flutter.plugin.platform;

import android.app.Activity;

public class f_2 {
    public final Activity a;
    public int e = 1280;

    public f_2(Activity activity) {
        this.a = activity;
    }

    public void b() {
        a.getWindow().getDecorView().setSystemUiVisibility(e);
    }
}
