// Stands in for the China Mobile one-tap login SDK's authorization page (outside code that no registry
// serves): a plain Activity holding only the members the program's listeners use.
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.view.View;

public class GenLoginAuthActivity extends Activity {
    /** The login button, enabled while the terms are accepted. */
    public View X;
    /** The terms check box. */
    public View j0;
    /** The terms text read out after the check box's state. */
    public String s0 = "";
    /** The page's look: J and K name the checked and unchecked check-box images. */
    public final ThemeConfig t0 = new ThemeConfig();

    /** Whether the login button stays enabled with the terms unchecked: never, in this stand-in. */
    public boolean m() {
        return false;
    }

    public static final class ThemeConfig {
        public String J;
        public String K;
    }
}
