/*
 * The tests drive ApisManager directly on a ComponentHost built by ApiTestSupport, with two
 * proxies in place of its collaborators. The AppletEvents proxy throws on any call, so routing
 * that touched the loader would fail the test. The IJSEngine proxy records each
 * invokeServiceCallback as "callbackId result" into answers. A sync event's answer is the returned
 * JSON string, while an async event's answer arrives through the engine. The tests read answers
 * straight after the calls, with no looper idling, so the routing is expected to answer
 * synchronously.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.loader.AppletEvents;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.service.IJSEngine;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The service's API calls routed by event name: a sync call answered at once, an async call
 * answered through the engine's callback handler, and an event no API lists refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ApisManagerTest {

    private ApisManager manager;
    private IJSEngine engine;
    /**
     * One entry per async answer, in call order, each starting with the Event's callback id.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = ApiTestSupport.host(activity, "apis-app");
        // The loader's events are not used by the routing: none of its calls is expected.
        AppletEvents events = (AppletEvents) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AppletEvents.class}, (proxy, method, args) -> {
                    // Failing at once makes any use of the loader's events by the routing visible
                    // as an assertion error.
                    throw new AssertionError("unexpected " + method.getName());
                });
        // The service engine as the bridge the calls come from: it records the answers.
        engine = (IJSEngine) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IJSEngine.class}, (proxy, method, args) -> {
                    if (method.getName().equals("invokeServiceCallback")) {
                        answers.add(args[0] + " " + args[1]);
                    }
                    // The bridge tag is the only value the manager is given back; every other
                    // engine method returns null.
                    return method.getName().equals("getBridgeTag") ? "test" : null;
                });
        manager = new ApisManager(host, events, host.getFinStoreConfig());
        // The manager creates its APIs here, so it must run before any invoke or every event would
        // be unknown.
        manager.initialize();
    }

    @Test
    public void eventsRoutedByName() throws Exception {
        // A sync Event carries no callback id (null), since the answer comes back as the return
        // value.
        String sync = manager.invokeSync(new Event("createUDPSocket", "{\"socketId\":\"s1\"}", null));
        assertEquals("createUDPSocket:ok", new JSONObject(sync).getString("errMsg"));

        // The same socket id s2 is created twice: the first call (id 7) is expected to succeed,
        // the second (id 8) to fail, because s2 is then already taken.
        manager.invokeAsync(new Event("createUDPSocket", "{\"socketId\":\"s2\"}", "7"), engine);
        manager.invokeAsync(new Event("createUDPSocket", "{\"socketId\":\"s2\"}", "8"), engine);
        manager.invokeAsync(new Event("getSetting", "{}", "9"), engine);
        // All three answers are expected at once, so each async API here answers before
        // invokeAsync returns.
        assertEquals(3, answers.size());
        assertTrue(answers.get(0), answers.get(0).startsWith("7 {\"errMsg\":\"createUDPSocket:ok\""));
        assertTrue(answers.get(1), answers.get(1).startsWith("8 ") && answers.get(1).contains("createUDPSocket:fail"));
        assertTrue(answers.get(2), answers.get(2).startsWith("9 ") && answers.get(2).contains("getSetting:ok"));
    }

    @Test
    public void unknownEventIsRefused() {
        // An event no API lists gives null from invokeSync, and for invokeAsync a fail answer
        // whose errMsg is the event name followed by ":fail not supported".
        assertNull(manager.invokeSync(new Event("noSuchApi", "{}", null)));
        manager.invokeAsync(new Event("noSuchApi", "{}", "3"), engine);
        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).startsWith("3 {\"errMsg\":\"noSuchApi:fail not supported\"}"));
    }
}
