/*
 * Each test calls an IntentsKt start method from a plain caller activity. It then builds the
 * screen that was started from the recorded intent and checks what the screen shows and when it
 * finishes. The screens covered are the applet type info screen (normal and error cases), the web
 * view and the media viewer.
 */
package com.syvonix.lib.applet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.model.Error;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData;
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity;
import com.syvonix.lib.applet.modules.webview.WebViewActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK screens IntentsKt starts, opened from the intents it builds. */
@RunWith(RobolectricTestRunner.class)
public class IntentsScreensTest {

    private FragmentActivity caller;

    @Before
    public void setUp() {
        caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Takes the caller's next recorded start and checks it targets the expected class. It then
     * runs that activity through setup() on the intent. Each call consumes one intent, so calls
     * must follow the order of the starts.
     */
    private <T extends Activity> T openStarted(Class<T> type) {
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void typeInfoShowsTheAppletOrWhyItCouldNotOpen() {
        FinAppInfo info = new FinAppInfo();
        info.setAppId("app1");
        info.setAppTitle("Demo");
        info.setAppType("trial");
        IntentsKt.startFinAppletTypeInfoActivity(caller, "app1", info, false, false);
        FinAppletTypeInfoActivity shown = openStarted(FinAppletTypeInfoActivity.class);
        assertEquals("Demo", text(shown, R.id.finTvTitle));
        // App type "trial" is shown as the localized fin_applet_type_trial string, not as the raw
        // value.
        assertEquals(shown.getString(R.string.fin_applet_type_trial), text(shown, R.id.finTvAppType));

        // In the error case the title view shows the Error's second argument and the type view
        // shows its third. The code 3 is not checked.
        IntentsKt.startFinAppletTypeInfoErrorActivity(caller, "app1", new Error(3, "Not found", "No such applet"));
        FinAppletTypeInfoActivity error = openStarted(FinAppletTypeInfoActivity.class);
        assertEquals("Not found", text(error, R.id.finTvTitle));
        assertEquals("No such applet", text(error, R.id.finTvAppType));
    }

    @Test
    public void webViewLoadsTheUrlAndCloseTypeCloses() {
        IntentsKt.startWebViewActivity(caller, "app1", null, "http://127.0.0.1:18080/help", "Help", "close", null);
        WebViewActivity web = openStarted(WebViewActivity.class);
        assertEquals("Help", text(web, R.id.tvTitle));
        assertEquals("http://127.0.0.1:18080/help",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        web.findViewById(R.id.btnClose).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void mediaViewerWalksItsItemsAndRefusesAnEmptyList() {
        ArrayList<MediaViewerData> media = new ArrayList<>();
        media.add(new MediaViewerData(1, "/nonexistent/a.png", true));
        media.add(new MediaViewerData(1, "/nonexistent/b.png", true));
        // The start index is 1, which is the second of the two items.
        IntentsKt.startMediaViewerActivity(caller, "app1", media, 1, caller.getCacheDir().getAbsolutePath(), null);
        MediaViewerActivity viewer = openStarted(MediaViewerActivity.class);
        // The counter shows the index plus one over the item count: index 1 of 2 items gives
        // "2/2". The paths do not exist, yet the viewer still opens.
        assertEquals("2/2", text(viewer, R.id.tvIndex));
        // A click on the media view closes the viewer.
        viewer.findViewById(R.id.ivMedia).performClick();
        assertTrue(viewer.isFinishing());

        // With an empty list and index 0, the viewer finishes as soon as it is set up.
        IntentsKt.startMediaViewerActivity(caller, "app1", new ArrayList<>(), 0, "", null);
        assertTrue(openStarted(MediaViewerActivity.class).isFinishing());
    }
}
