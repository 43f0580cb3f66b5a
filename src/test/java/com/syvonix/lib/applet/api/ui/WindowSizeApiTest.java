/*
 * Builds a ComponentHost directly with a callback that records every content-size change. It
 * invokes setWindowSize with a width of 100 and a height of 50, then checks that exactly one size
 * was reported, in pixels, and that the call was answered ok. The xhdpi qualifier gives a density
 * of 2.0, so 100 becomes 200 px and 50 becomes 100 px.
 */
package com.syvonix.lib.applet.api.ui;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.host.ComponentHost;
import com.syvonix.lib.applet.sdk.component.ComponentCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** setWindowSize tells a component's host its new size in pixels (dp times the density). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WindowSizeApiTest {
    @Test
    public void componentToldSizeInPixels() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<int[]> sizes = new ArrayList<>();
        FinAppInfo info = new FinAppInfo();
        info.setAppId("window-app");
        // Only onContentSizeChanged records anything. The other two callbacks are empty, so an
        // error report would go unnoticed here except through the assertions below.
        ComponentHost host = new ComponentHost(activity, info, false, false, null, null, "{}", "{}",
                new ComponentCallback() {
                    @Override
                    public void onContentLoaded() {
                    }

                    @Override
                    public void onContentSizeChanged(int width, int height) {
                        sizes.add(new int[] {width, height});
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                    }
                });
        Answers answers = new Answers("setWindowSize");
        new WindowSizeApi(host).invoke("setWindowSize", new JSONObject().put("width", 100).put("height", 50), answers);
        // One call must produce exactly one size report.
        assertEquals(1, sizes.size());
        // Worked case: 100 dp × 2.0 (xhdpi) = 200 px wide, and 50 dp × 2.0 = 100 px high.
        assertEquals(200, sizes.get(0)[0]);
        assertEquals(100, sizes.get(0)[1]);
        assertEquals("ok:null", answers.list.get(0));
    }
}
