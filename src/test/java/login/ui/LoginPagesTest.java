/*
 * Tests parts of the login pages on their own. AuthPage subclasses GenLoginAuthActivity and
 * overrides its result method b to record each call as the given result code plus the code inside
 * the JSON. TimeoutTask, BackKeyListener and WebPage are each built directly around such a page or
 * a plain host activity and driven by hand.
 */
package login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import app.params.LoginParams;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginPagesTest {
    static final class AuthPage extends GenLoginAuthActivity {
        final List<String> results = new ArrayList<>();

        @Override
        public void b(String resultCode, String resultString, LoginParams params, JSONObject result) {
            // Recording both codes lets the test check that the argument and the JSON agree.
            results.add(resultCode + " " + result.optString("resultCode"));
        }
    }

    @Test
    public void timeoutReportsOnceWithTheLoginsDuration() {
        AuthPage page = new AuthPage();
        LoginParams params = new LoginParams();
        // loginTime starts as a timestamp 5 s in the past. After the task reports, it holds the
        // elapsed duration, which the test reads back.
        params.putLong("loginTime", System.currentTimeMillis() - 5000);
        TimeoutTask task = new TimeoutTask(page, params);
        task.run();
        // The second run must not report again, so results holds a single entry.
        task.run();
        assertEquals(List.of("102507 102507"), page.results);
        long duration = params.getLong("loginTime");
        // The upper bound of 60000 would fail if loginTime still held the raw timestamp instead of
        // a duration.
        assertTrue(duration >= 5000 && duration < 60000);
    }

    @Test
    public void backKeyIsSwallowedOrHandledOnRelease() {
        AuthPage page = new AuthPage();
        int[] handled = {0};
        // Y is called when the listener handles a back key; the counter records each call.
        page.Y = () -> handled[0]++;
        KeyEvent backDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent backUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        KeyEvent enterUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        // With mode 0, a back key is consumed (true) and other keys are passed on (false).
        BackKeyListener swallow = new BackKeyListener(page, 0);
        assertTrue(swallow.onKey(null, KeyEvent.KEYCODE_BACK, backUp));
        assertFalse(swallow.onKey(null, KeyEvent.KEYCODE_ENTER, enterUp));
        // With mode 1, back down and the enter key are consumed without calling Y; only back up
        // calls it, raising the count from 0 to 1.
        BackKeyListener dialogBack = new BackKeyListener(page, 1);
        assertTrue(dialogBack.onKey(null, KeyEvent.KEYCODE_BACK, backDown));
        assertTrue(dialogBack.onKey(null, KeyEvent.KEYCODE_ENTER, enterUp));
        assertEquals(0, handled[0]);
        assertTrue(dialogBack.onKey(null, KeyEvent.KEYCODE_BACK, backUp));
        assertEquals(1, handled[0]);
    }

    @Test
    public void termsPageShowsThePagesTitleAndClosesOnItsButton() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoginUiConfig config = new LoginUiConfig();
        config.detectsFailure = true;
        WebPage page = new WebPage(host, config, "terms", "http://127.0.0.1/terms");
        page.show();
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand to
        // run the page's title update.
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "http://127.0.0.1/terms");
        TextView title = page.contentView.findViewById(3355443);
        // Robolectric's WebView titles a page with its address.
        assertEquals("http://127.0.0.1/terms", title.getText().toString());
        ((android.view.ViewGroup) page.contentView.findViewById(1118481)).getChildAt(0).performClick();
        assertFalse(page.isShowing());
    }
}
