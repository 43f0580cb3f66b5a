package com.syvonix.lib.applet.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bridge object a WebView's script calls (JSBridgeInvoker) hands the calls to a BaseJSBridge
 * the way a worker's or the vConsole's bridge receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class JSBridgeInvokerTest {

    private final List<String> calls = new ArrayList<>();

    private final BaseJSBridge bridge = new BaseJSBridge() {
        @Override
        public String invoke(String event, String param) {
            return "getSystemInfoSync".equals(event) ? "{\"platform\":\"android\"}" : null;
        }

        @Override
        public void invoke(String event, String param, String callbackId) {
            calls.add(event + "|" + param + "|" + callbackId);
        }
    };

    private final JSBridgeInvoker invoker = new JSBridgeInvoker(null, bridge);

    @Test
    public void aSyncAnswerReturnsAtOnceOtherwiseTheCallGoesAsyncWithItsCallbackId() throws Exception {
        assertEquals("{\"platform\":\"android\"}", invoker.invokeHandler("getSystemInfoSync", "{}", 1));
        assertTrue(calls.isEmpty());

        assertNull(invoker.invokeHandler("showToast", "{\"title\":\"hi\"}", 7));
        // the asynchronous form runs on the main thread, after the script's call returned
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("showToast|{\"title\":\"hi\"}|7", calls.get(0));

        // an H5 page's call takes the same way; a publish the bridge does not handle is dropped
        invoker.webInvokeHandler("getLocation", "{}", 9);
        invoker.publishHandler("custom_event_x", "{}", "[1]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls.size());
        assertEquals("getLocation|{}|9", calls.get(1));
        assertEquals(bridge.getClass().getSimpleName(), bridge.getBridgeTag());
    }
}
