/*
 * Drives setVisualEffectOnCapture through an ApisManager built for a test host. It checks both the
 * answer sent to the engine and the window's FLAG_SECURE bit: hidden sets it, none clears it, and
 * an unknown effect is refused.
 */
package com.syvonix.lib.applet.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.model.Event;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** setVisualEffectOnCapture through the service's API manager: the window hidden from captures and shown again. */
@RunWith(RobolectricTestRunner.class)
public class VisualEffectApiTest {

    @Test
    public void theWindowIsHiddenFromCapturesAndShownAgain() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ApisManager manager = ApiTestSupport.apisManager(ApiTestSupport.host(activity, "visual-app"));
        List<String> answers = new ArrayList<>();

        manager.invokeAsync(new Event("setVisualEffectOnCapture", "{\"visualEffect\":\"hidden\"}", "1"), ApiTestSupport.engine(answers));
        // The call's answer and the window change only land once the main looper runs, so it is
        // idled before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals("setVisualEffectOnCapture:ok", ApiTestSupport.answer(answers.get(0)).getString("errMsg"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        manager.invokeAsync(new Event("setVisualEffectOnCapture", "{\"visualEffect\":\"none\"}", "2"), ApiTestSupport.engine(answers));
        ShadowLooper.idleMainLooper();
        // Masking with FLAG_SECURE isolates that bit, so 0 means the window can be captured again
        // while other flags are left untouched.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        manager.invokeAsync(new Event("setVisualEffectOnCapture", "{\"visualEffect\":\"blur\"}", "3"), ApiTestSupport.engine(answers));
        ShadowLooper.idleMainLooper();
        // The third answer, at index 2, belongs to blur; blur is not an accepted value, so the
        // request data is reported invalid.
        assertEquals("setVisualEffectOnCapture:fail invalid request data", ApiTestSupport.answer(answers.get(2)).getString("errMsg"));
    }
}
