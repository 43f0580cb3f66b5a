/*
 * Drives the older canvas API end to end under Robolectric with native graphics. A local store
 * serves the applet, and the service's insertCanvas adds a view to the current page's canvas
 * layer. Drawing actions are then handed to the NativeGlobal interface on the service's web view,
 * and the view is rendered into a bitmap whose pixels are checked. The store server is kept in a
 * field so the @After method can stop it and then clear the default used-applet store, even when
 * an assertion fails.
 */
package com.syvonix.lib.applet.page.components.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.service.NativeGlobal;
import com.syvonix.lib.applet.webview.IWebView;
import com.syvonix.storeserver.StoreServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The older page canvas: insertCanvas has CanvasManager make the view for the page's canvas id, the
 * script's drawing calls reach it through NativeGlobal, and it shows them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasManagerTest {

    /**
     * Binds the AIDL service first, then takes FinAppHomeActivity through its full setup with an
     * intent built from a minimal FinAppInfo that carries an app id, a title, a framework version
     * and the test store's config.
     */
    public static FinAppHomeActivity open() {
        ApiTestSupport.bindAidlService();
        FinAppInfo info = new FinAppInfo();
        info.setAppId("canvas-app");
        info.setAppTitle("Canvas");
        info.setFrameworkVersion("1.0.0");
        info.setFinStoreConfig(ApiTestSupport.storeConfig());
        Intent intent = ApiTestSupport.homeIntent(info);
        return Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
    }

    /**
     * Builds one action in the form the draw message carries: the method name plus its arguments
     * as a JSON array in the given order. For example, call("fillRect", 0, 0, 5, 5) gives
     * {"method":"fillRect","data":[0,0,5,5]}.
     */
    private static JSONObject call(String method, Object... data) throws Exception {
        JSONArray args = new JSONArray();
        for (Object d : data) {
            args.put(d);
        }
        return new JSONObject().put("method", method).put("data", args);
    }

    private StoreServer server;

    @After
    public void stopStore() {
        server.stop();
        // Clears the default entry of the used-applet store held by the shared StoreManager
        // instance, so state from this launch does not reach the next test.
        StoreManager.Companion.getOrCreateInstance(RuntimeEnvironment.getApplication(), true).getUsedAppletStore().clearDefault();
    }

    @Test
    public void olderCanvasApiPaintCallsSetThePaintOfTheCallsAfterThem() throws Exception {
        server = ApiTestSupport.startStore("canvas-app", "service.html", "pages/index/index.html");
        AppHost host = ApiTestSupport.launch("canvas-app");
        JSBridgeInvoker service = ApiTestSupport.serviceReady(host, "{\"pages\":[\"pages/index/index\"]}");
        // Asks for a 40 by 40 canvas with id old2. The view is added through main-thread work, so
        // the test waits until it exists and has been laid out with a non-zero width before
        // drawing into it.
        service.invokeHandler("insertCanvas", "{\"canvasId\":\"old2\",\"position\":{\"width\":40,\"height\":40}}", 1);
        FrameLayout layer = host.getPageManager().getCurrentPage().getPageCore().getCanvasLayout();
        ApiTestSupport.awaitMain(() -> layer.getChildCount() > 0 && layer.getChildAt(0).getWidth() > 0);
        View view = layer.getChildAt(0);
        // The canvas view carries the canvas id as its tag.
        assertEquals("old2", view.getTag());
        WebView serviceView = (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
        // NativeGlobal is the JavaScript interface registered on the service's web view; calling
        // execute on it here does what the service script does through that interface.
        NativeGlobal global = (NativeGlobal) shadowOf(serviceView).getJavascriptInterface("NativeGlobal");

        // Dividing by the density makes the rectangles cover 10 and 5 bitmap pixels when the
        // canvas scales its coordinates by the density, which the pixel checks below rely on.
        float density = view.getResources().getDisplayMetrics().density;
        JSONArray actions = new JSONArray()
                .put(call("setFillStyle", "#00ff00"))
                .put(call("fillRect", 0, 0, 10 / density, 10 / density))
                // an unknown cap name is let go; the calls after it still run
                .put(call("setLineCap", "wavy"))
                .put(call("setGlobalCompositeOperation", "destination-out"))
                .put(call("fillRect", 0, 0, 5 / density, 5 / density));
        // Green fills 0..10 on each axis. Then, with destination-out set, the second fill clears
        // 0..5, leaving a green band around a transparent corner.
        global.execute("old2", draw(actions));

        Bitmap shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // Pixel (7,7) lies only in the first square, so it stays green. Pixel (2,2) lies in both,
        // so destination-out made it transparent.
        assertEquals(Color.GREEN, shown.getPixel(7, 7));
        assertEquals(Color.TRANSPARENT, shown.getPixel(2, 2));

        // a call that neither canvas API knows makes the action list an error
        try {
            global.execute("old2", draw(new JSONArray().put(call("setNothing", 1))));
            fail("an unknown canvas call was taken");
        } catch (IllegalArgumentException expected) {
            // unknown canvas action setNothing
        }
    }

    /**
     * Wraps an action list in the draw message that execute takes as its second argument, passed
     * as a JSON string.
     */
    private static String draw(JSONArray actions) throws Exception {
        return new JSONObject().put("method", "draw").put("actions", actions).toString();
    }
}
