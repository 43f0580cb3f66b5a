/*
 * Launches an applet served by a local StoreServer, waits until its service is ready, then calls
 * picker events through the service's bridge. It taps the dialog's confirm or cancel button at
 * once. pick always uses callback id 7 and takes the last JavaScript evaluated on the service
 * webview as the answer. launch starts the store before launching the applet, and stopStore stops
 * it afterwards and resets the used-applet store. Because nothing is scrolled, a confirm answers
 * the value the picker opened at. A date past the range end comes back as the end.
 */
package com.syvonix.lib.applet.api.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.webview.IWebView;
import com.syvonix.storeserver.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pickers a launched applet's service asks for: each opens at the value the call gives (kept
 * inside its range), a pick answers the value, a cancel answers cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerApiTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreServer server;
    private JSBridgeInvoker service;
    private WebView serviceView;

    @Before
    public void launch() throws Exception {
        server = ApiTestSupport.startStore("pickers", "service.html", "pages/index/index.html");
        AppHost host = ApiTestSupport.launch("pickers");
        service = ApiTestSupport.serviceReady(host, ApiTestSupport.ONE_PAGE_APP);
        serviceView = (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
    }

    @After
    public void stopStore() {
        // Stops the local store server started for this test.
        server.stop();
        // Resets the used-applet store's default, which this test's launch set.
        StoreManager.Companion.getOrCreateInstance(app, true).getUsedAppletStore().clearDefault();
    }

    /** The service's call opens its picker, the button is tapped at once: the service's answer. */
    private String pick(String event, String params, int button) throws Exception {
        // Every pick uses callback id 7, and the prefix check below depends on that.
        service.invokeHandler(event, params, 7);
        // Idling lets the picker dialog open, so it is the latest dialog when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The button is tapped without scrolling any wheel, so a confirm answers exactly the value
        // the picker opened at.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String answer = shadowOf(serviceView).getLastEvaluatedJavascript();
        assertTrue(answer, answer.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler(7,"));
        return answer;
    }

    private static void assertHas(String answer, String part) {
        assertTrue(answer, answer.contains(part));
    }

    @Test
    public void dateAndTimePickersOpenAtTheCurrentValueKeptInsideTheRange() throws Exception {
        String range = "\"range\":{\"start\":\"2020-01-01\",\"end\":\"2030-12-31\"}";
        assertHas(pick("showDatePickerView", "{\"mode\":\"date\"," + range + ",\"current\":\"2024-05-17\"}", R.id.btnConfirm),
                "\"value\":\"2024-05-17\"");
        // 2035-06-01 lies past the range end of 2030-12-31. The picker opens at 2030-12-31 and
        // answers that date.
        assertHas(pick("showDatePickerView", "{\"mode\":\"date\"," + range + ",\"current\":\"2035-06-01\"}", R.id.btnConfirm),
                "\"value\":\"2030-12-31\"");
        assertHas(pick("showDatePickerView", "{\"mode\":\"time\",\"range\":{\"start\":\"08:00\",\"end\":\"18:00\"},\"current\":\"09:30\"}",
                R.id.btnConfirm), "\"value\":\"09:30\"");
        // A time picker with no range still opens. Cancel answers "showDatePickerView:cancel"
        // instead of a value.
        assertHas(pick("showDatePickerView", "{\"mode\":\"time\",\"current\":\"09:30\"}", R.id.btnCancel), "showDatePickerView:cancel");
    }

    @Test
    public void listMultiAndRegionPickersAnswerThePositionsPicked() throws Exception {
        // current 2 opens on the third item, "c", and confirm answers index 2.
        assertHas(pick("showPickerView", "{\"array\":[\"a\",\"b\",\"c\"],\"current\":2}", R.id.btnConfirm), "\"index\":2");
        // The same list cancelled answers cancel instead of an index.
        assertHas(pick("showPickerView", "{\"array\":[\"a\",\"b\",\"c\"],\"current\":2}", R.id.btnCancel), "showPickerView:cancel");
        // A multi picker opens each column at its own index and answers the whole list, here
        // [1,1].
        assertHas(pick("showMultiPickerView", "{\"array\":[[\"a\",\"b\"],[\"c\",\"d\"]],\"current\":[1,1]}", R.id.btnConfirm),
                "\"current\":[1,1]");
        // The region list the SDK ships: Guangdong, Shenzhen, Nanshan.
        assertHas(pick("showRegionPickerView", "{\"array\":[[],[],[]],\"current\":[1,1,1],\"level\":\"region\"}", R.id.btnConfirm),
                "\"current\":[1,1,1]");
    }
}
