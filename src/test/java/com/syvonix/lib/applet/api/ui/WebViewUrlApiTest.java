/*
 * Builds a bare host that shows no page, plus an ApisManager whose AppletEvents is a proxy
 * answering null to every method. It runs invokeSync on a separate thread standing in for the
 * service thread. While that thread lives, the main looper is idled over and over, so any work the
 * call posts to the main thread runs and the thread can return.
 */
package com.syvonix.lib.applet.api.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.loader.AppletEvents;
import com.syvonix.lib.applet.model.Event;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * getWebViewUrlSync, called from the service's thread through the API manager, is read on the main
 * thread: with no page shown it fails with "page error".
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewUrlApiTest {
    @Test
    public void noPageFails() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = ApiTestSupport.host(activity, "url-app");
        // A dynamic proxy stands in for AppletEvents. Every method returns null, and nothing is
        // recorded.
        AppletEvents events = (AppletEvents) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AppletEvents.class}, (proxy, method, args) -> null);
        ApisManager manager = new ApisManager(host, events, host.getFinStoreConfig());
        manager.initialize();
        AtomicReference<String> result = new AtomicReference<>();
        // AtomicReference hands the result from the worker thread back to the test thread.
        Thread service = new Thread(() -> result.set(manager.invokeSync(new Event("getWebViewUrlSync", "{}", null))));
        service.start();
        // join(10) bounds each wait to 10 ms, so the loop keeps alternating between running
        // main-thread tasks and checking whether the thread has ended.
        while (service.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            service.join(10);
        }
        // The sync result is a JSON string, and its errMsg holds the failure.
        assertEquals("getWebViewUrlSync:fail page error", new JSONObject(result.get()).getString("errMsg"));
    }
}
