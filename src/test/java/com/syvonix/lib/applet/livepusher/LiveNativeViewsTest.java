/*
 * Builds a Host on a Robolectric activity and runs a LivePusherNativeView through onCreateView and
 * named tasks. Task answers go into answers as ok or fail with their errMsg, and events the view
 * sends to the page go into events. With the app's own settings the pusher answers each task; with
 * an empty config nothing comes back at all.
 */
package com.syvonix.lib.applet.livepusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.interfaces.INativeView;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams;
import com.syvonix.lib.applet.model.ShowNativeViewParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The live pusher native view on the engine class the host app names in its settings. */
@RunWith(RobolectricTestRunner.class)
public class LiveNativeViewsTest {

    private final List<String> events = new ArrayList<>();
    private final List<String> answers = new ArrayList<>();
    /**
     * Each event sent to the page is recorded as its name, a space, then its params.
     */
    private final INativeView.EventChannel channel = (event, params) -> events.add(event + " " + params);
    private final INativeView.ICallback callback = new INativeView.ICallback() {
        @Override
        public void onSuccess(Map<String, ?> data) {
            answers.add("ok " + data.get("errMsg"));
        }

        @Override
        public void onFail(Map<String, ?> data) {
            answers.add("fail " + data.get("errMsg"));
        }
    };

    /**
     * A null config leaves finAppConfig out of the intent entirely, which is not the same as
     * passing an empty JSON object.
     */
    private static Host host(String config) {
        Intent intent = new Intent();
        if (config != null) {
            intent.putExtra("finAppConfig", config);
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        return ApiTestSupport.host(activity, "live-app");
    }

    /** A host on the SDK settings the app gave at its start, which name its live engines. */
    private static Host engines() {
        return host(null);
    }

    private static ShowNativeViewParams show(String id, Map<String, Object> params) {
        // params may be null, as in the no-URL test.
        return new ShowNativeViewParams(id, null, null, false, params);
    }

    private void task(INativeView view, View nativeView, String id, String name) {
        // The task runs on the view's own context with no extra data.
        view.onInvokeNativeViewTask(nativeView.getContext(), new InvokeNativeViewTaskParams(id, name, null), nativeView, callback);
    }

    @Test
    public void pusherStartsAndStopsAndItsStatesReachThePage() {
        Host host = engines();
        LivePusherNativeView pusher = new LivePusherNativeView(host);
        View view = pusher.onCreateView(host.getActivity(), show("p1", Map.of("url", "rtmp://127.0.0.1/live/1")), channel);
        assertNotNull(view);

        task(pusher, view, "p1", "livePusherStart");
        task(pusher, view, "p1", "livePusherPause");
        task(pusher, view, "p1", "livePusherStop");
        // Each task answers once, in call order and with no looper run, and its errMsg joins the
        // task's short name with ok.
        assertEquals(List.of("ok start:ok", "ok pause:ok", "ok stop:ok"), answers);
        // A state change event carrying 1002 must reach the page; events serves as the message, so
        // a failure shows what arrived.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("live_pusher_statechange") && e.contains("1002")));
        // An event carrying 3004 must be among them as well.
        assertTrue(events.stream().anyMatch(e -> e.contains("3004")));
    }

    @Test
    public void pusherWithoutUrlFailsToStartAndTellsTheError() {
        Host host = engines();
        LivePusherNativeView pusher = new LivePusherNativeView(host);
        // No params, so the pusher has no URL to push to.
        View view = pusher.onCreateView(host.getActivity(), show("p2", null), channel);
        task(pusher, view, "p2", "livePusherStart");
        // Start fails with its reason in errMsg, and an error event goes to the page.
        assertEquals(List.of("fail start:fail no push url"), answers);
        assertTrue(events.stream().anyMatch(e -> e.startsWith("live_pusher_error")));
    }

    @Test
    public void withoutAnEngineTheViewIsBlankAndTasksGetNoAnswer() {
        // An empty config, unlike the null one that engines uses.
        Host host = host("{}");
        LivePusherNativeView pusher = new LivePusherNativeView(host);
        View view = pusher.onCreateView(host.getActivity(), show("p3", Map.of("url", "rtmp://127.0.0.1/live/1")), channel);
        task(pusher, view, "p3", "livePusherStart");
        // No answer and no event at all, so the tasks are dropped silently rather than failed.
        assertTrue(answers.isEmpty());
        assertTrue(events.isEmpty());
    }
}
