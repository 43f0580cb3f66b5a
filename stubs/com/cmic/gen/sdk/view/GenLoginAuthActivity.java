// Stands in for the China Mobile one-tap login SDK's authorization page (outside code that no registry
// serves): a plain Activity holding only the members the program's listeners use.
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.params.LoginParams;

import org.json.JSONObject;

public class GenLoginAuthActivity extends Activity {
    /** The login button, enabled while the terms are accepted. */
    public View X;
    /** The terms check box. */
    public View j0;
    /** The phone number's layout and the terms' layout, focused by their place on screen. */
    public View l0, k0;
    /** The page's authorization flag. */
    public static int x0;
    /** The terms text read out after the check box's state. */
    public String s0 = "";
    /** The page's look: J and K name the checked and unchecked check-box images. */
    public final ThemeConfig t0 = new ThemeConfig();
    /** What Back does on each of the page's dialogs; none is set in this stand-in. */
    public BackAction Y, Z, a0, b0, c0;
    /** The page's handler; message 1 ends the waiting state (nothing waits in this stand-in). */
    public final Handler o0 = new Handler(Looper.getMainLooper());

    /** Ends the page with a login result; this stand-in has no caller to hand it to. */
    public void b(String resultCode, String resultString, LoginParams params, JSONObject result) {
        finish();
    }

    /** Whether the login button stays enabled with the terms unchecked: never, in this stand-in. */
    public boolean m() {
        return false;
    }

    public interface BackAction {
        void a();
    }

    public static final class ThemeConfig {
        public String J;
        public String K;
    }
}
