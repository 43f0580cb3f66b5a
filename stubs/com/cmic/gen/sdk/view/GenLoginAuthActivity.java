// Stands in for the China Mobile one-tap login SDK's authorization page (outside code that no registry
// serves): a plain Activity holding only the members the program's listeners use. Its page is the phone
// number's row, the login button and the terms row with its check box, joined to the program's terms
// listener (CheckedChangeListener kind 3) and focus task (RunnableTask case 13); it signs no one in.
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.login.CheckedChangeListener;
import app.params.LoginParams;
import app.tasks.RunnableTask;

import com.yhkj.ixy.R;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView phone = new TextView(this);
        phone.setText("Phone number");
        l0 = phone;
        Button login = new Button(this);
        login.setText("Log in");
        X = login;
        X.setEnabled(m());
        CheckBox box = new CheckBox(this);
        box.setButtonDrawable(null);
        box.setBackgroundResource(R.drawable.umcsdk_uncheck_image);
        box.setOnCheckedChangeListener(new CheckedChangeListener(3, this));
        j0 = box;
        LinearLayout terms = new LinearLayout(this);
        terms.addView(box);
        k0 = terms;
        page.addView(l0);
        page.addView(X);
        page.addView(k0);
        setContentView(page);
        page.post(new RunnableTask(13, this));
    }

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
