/*
 * Sends pageScrollTo through a new ApisManager whose applet events and JS engine are both dynamic
 * proxies, so no page or service webview exists. The engine proxy records each
 * invokeServiceCallback as the callback id and the answer joined by a space. It answers
 * getBridgeTag with "test" and every other method with null. Each test expects exactly one failure
 * answer carrying its own callback id: one for empty params, one for a scrollTop with no page to
 * scroll.
 */
package com.syvonix.lib.applet.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.loader.AppletEvents;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.service.IJSEngine;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** pageScrollTo, as the service calls it through the API manager: a call with no params is refused. */
@RunWith(RobolectricTestRunner.class)
public class PageScrollApiTest {
    @Test
    public void emptyParamsRefused() {
        List<String> answers = call("{}", "5");
        // The size is checked right after invokeAsync without idling any looper, so the failure
        // answer has to arrive during the call itself.
        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).startsWith("5 ") && answers.get(0).contains("pageScrollTo:fail"));
    }

    @Test
    public void withNoPageTheCallFails() {
        List<String> answers = call("{\"scrollTop\":100}", "6");
        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).startsWith("6 ") && answers.get(0).contains("pageScrollTo:fail"));
    }

    /** Sends pageScrollTo with these params through a new API manager and returns its answers. */
    private List<String> call(String params, String callbackId) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = ApiTestSupport.host(activity, "scroll-app");
        // Every AppletEvents method returns null, which leaves the manager with no page.
        AppletEvents events = (AppletEvents) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AppletEvents.class}, (proxy, method, args) -> null);
        List<String> answers = new ArrayList<>();
        IJSEngine engine = (IJSEngine) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IJSEngine.class}, (proxy, method, args) -> {
                    if (method.getName().equals("invokeServiceCallback")) {
                        // args[0] is the callback id and args[1] the answer. That is why the tests
                        // look for a "5 " or "6 " prefix.
                        answers.add(args[0] + " " + args[1]);
                    }
                    return method.getName().equals("getBridgeTag") ? "test" : null;
                });
        ApisManager manager = new ApisManager(host, events, host.getFinStoreConfig());
        manager.initialize();
        manager.invokeAsync(new Event("pageScrollTo", params, callbackId), engine);
        return answers;
    }
}
