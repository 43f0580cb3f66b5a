/*
 * Places native components over a page by calling the service webview's "FinJSCore" JavaScript
 * interface, the same bridge the service script uses. It reads each answer as the last JavaScript
 * evaluated on that webview. setUp shows the host's container on screen and opens one page, so a
 * call lands on that page unless it names another webviewId. Every call idles the main looper so
 * that posted UI work and the answer finish before any assertion runs. Canvases, native maps,
 * WebRTC videos and the inline camera are each checked, including their failure answers.
 */
package com.syvonix.lib.applet.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.barcode.BarcodeCamera;
import com.syvonix.lib.applet.barcode.CameraView;
import com.syvonix.lib.applet.camera4.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvonix.lib.applet.canvas.onscreen.OnscreenCanvas2D;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.sdk.event.helper.EventHelper;
import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper;
import com.syvonix.lib.applet.webview.IWebView;
import com.syvonix.stubs.webrtc.StandInWebRTCEngine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

/**
 * The service places native components over a page: canvases, the inline camera, maps and WebRTC
 * videos, answered in the service through its bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class PageComponentsTest {

    /**
     * The app lists one page, the one setUp opens.
     */
    private static final String APP_JSON = "{\"pages\":[\"pages/a/index\"]}";

    private FragmentActivity activity;
    private Host host;
    private PageCore page;

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.bindAidlService();
        activity = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        host = ApiTestSupport.host(activity, "components-app");
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
        // Inflates the SDK's container layout into the host's container, so the host has its views
        // before the container goes on screen.
        activity.getLayoutInflater().inflate(R.layout.fin_applet_layout_container, host.getContainerLayout());
        // the applet's views on the activity's screen
        activity.setContentView(host.getContainerLayout());
        page = ApiTestSupport.openPage(activity, host, APP_JSON, "pages/a/index");
    }

    private WebView serviceWebView() {
        // The app service's first child wraps the service WebView. Its shadow records the
        // JavaScript interfaces and evaluated scripts that these tests read.
        return (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
    }

    /** Calls the SDK as the service script does; returns what the service was answered last. */
    private String call(String event, String params, int callbackId) throws Exception {
        JSBridgeInvoker bridge = (JSBridgeInvoker) shadowOf(serviceWebView()).getJavascriptInterface("FinJSCore");
        bridge.invokeHandler(event, params, callbackId);
        // Idling runs the work posted to the main looper, including the answer script, before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // When a call produces no answer, this returns whatever was answered before. The no-answer
        // test relies on that.
        return shadowOf(serviceWebView()).getLastEvaluatedJavascript();
    }

    private static String answer(int callbackId, String json) {
        // For example, answer(7, "{\"errMsg\":\"insertCanvas:ok\"}") gives
        // javascript:ServiceJSBridge.invokeCallbackHandler(7,{"errMsg":"insertCanvas:ok"}).
        return "javascript:ServiceJSBridge.invokeCallbackHandler(" + callbackId + "," + json + ")";
    }

    @Test
    public void canvasIsPlacedMovedAndRemovedOverThePage() throws Exception {
        // Positions arrive in dp and the views are sized in pixels. A width of 100 dp at density
        // 2.0 is expected as Math.round(100 * 2.0) = 200 px.
        float density = activity.getResources().getDisplayMetrics().density;
        String placed = call("insertCanvas", "{\"canvasId\":\"c1\",\"isNewCanvasSupported\":true,"
                + "\"position\":{\"left\":10,\"top\":20,\"width\":100,\"height\":50}}", 7);
        assertEquals(answer(7, "{\"errMsg\":\"insertCanvas:ok\"}"), placed);
        FrameLayout layer = page.getCanvasLayout();
        // The canvas layer must be a direct child of the page itself.
        assertTrue(layer.getParent() == page);
        OnscreenCanvas2D canvas = (OnscreenCanvas2D) layer.getChildAt(0);
        assertEquals("c1", canvas.getCanvasId());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) canvas.getLayoutParams();
        assertEquals(Math.round(100 * density), lp.width);
        assertEquals(Math.round(20 * density), lp.topMargin);

        // the canvas takes the page's drawing calls under its id while it is on the page
        assertEquals(canvas, com.syvonix.lib.applet.canvas.FinCanvasManager.getInstance(activity).findCanvas("c1"));

        assertEquals(answer(8, "{\"errMsg\":\"updateCanvas:ok\"}"),
                call("updateCanvas", "{\"canvasId\":\"c1\",\"position\":{\"left\":0,\"top\":0,\"width\":40,\"height\":40}}", 8));
        // The update resizes the same canvas object instead of replacing it: 40 dp becomes
        // Math.round(40 * density) px.
        assertEquals(Math.round(40 * density), canvas.getLayoutParams().width);

        assertEquals(answer(9, "{\"errMsg\":\"removeCanvas:ok\"}"), call("removeCanvas", "{\"canvasId\":\"c1\"}", 9));
        assertEquals(0, layer.getChildCount());
    }

    @Test
    public void canvasCallsWithoutACanvasGetNoAnswerAndAnUnknownPageFails() throws Exception {
        // An insert with no position still puts one canvas on the page. That canvas is the
        // baseline for the checks below.
        call("insertCanvas", "{\"canvasId\":\"c1\",\"isNewCanvasSupported\":true}", 3);
        // nothing is there under these ids: no answer comes
        String before = shadowOf(serviceWebView()).getLastEvaluatedJavascript();
        assertEquals(before, call("removeCanvas", "{\"canvasId\":\"nope\"}", 4));
        assertEquals(before, call("updateCanvas", "{\"canvasId\":\"\"}", 5));
        // The unanswered calls also leave the existing canvas where it is.
        assertEquals(1, page.getCanvasLayout().getChildCount());

        // 999 names no open page, so the insert fails with "no page".
        String fail = call("insertCanvas", "{\"canvasId\":\"c2\",\"webviewId\":999}", 6);
        assertEquals(answer(6, "{\"errMsg\":\"insertCanvas:fail no page\"}"), fail);
    }

    private static String ok(int callbackId, String event) {
        return answer(callbackId, "{\"errMsg\":\"" + event + ":ok\"}");
    }

    private static String failed(int callbackId, String event, String reason) {
        // For example, failed(53, "updateNativeMap", "no map nope") expects "updateNativeMap:fail
        // no map nope". An empty reason gives "updateWebRTCVideo:fail" with no trailing space.
        return answer(callbackId, "{\"errMsg\":\"" + event + ":fail" + (reason.isEmpty() ? "" : " " + reason) + "\"}");
    }

    /**
     * Both positions are shared by the map and video tests. PLACE expects width 100 dp and top 20
     * dp, and MOVE expects width 40 dp and top 0.
     */
    private static final String PLACE = "{\"left\":10,\"top\":20,\"width\":100,\"height\":50}";
    private static final String MOVE = "{\"left\":0,\"top\":0,\"width\":40,\"height\":40}";

    /** The view sits where the page put its element (width and top in dp). */
    private void assertPlaced(View view, int widthDp, int topDp) {
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Math.round(widthDp * density), lp.width);
        assertEquals(Math.round(topDp * density), lp.topMargin);
    }

    @Test
    public void nativeMapIsPlacedMovedAndRemovedById() throws Exception {
        // A map takes its position under "style", not "position", and its frame is tagged with the
        // mapId.
        assertEquals(ok(41, "insertNativeMap"), call("insertNativeMap", "{\"mapId\":\"m1\",\"style\":" + PLACE + "}", 41));
        FrameLayout maps = page.getNativeMapContainer();
        View map = maps.findViewWithTag("m1");
        assertPlaced(map, 100, 20);
        // the host's map fragment shows in the map's frame, under the map's id
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("m1");
        // The fragment is tagged with the same mapId, and its view sits inside the map's frame.
        assertEquals(map, fragment.getView().getParent());

        assertEquals(ok(42, "updateNativeMap"), call("updateNativeMap", "{\"mapId\":\"m1\",\"style\":" + MOVE + "}", 42));
        assertPlaced(map, 40, 0);
        assertEquals(ok(43, "updateNativeMapMarkers"), call("updateNativeMapMarkers", "{\"mapId\":\"m1\",\"markers\":[]}", 43));

        assertEquals(ok(44, "removeNativeMap"), call("removeNativeMap", "{\"mapId\":\"m1\"}", 44));
        assertEquals(0, maps.getChildCount());
        // Once the last map is removed, the map container is emptied and hidden.
        assertEquals(View.GONE, maps.getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("m1"));
    }

    @Test
    public void mapCallsWithoutAMapIdOrOnAnUnknownMapFail() throws Exception {
        // A missing mapId fails before any frame is added to the page.
        assertEquals(failed(51, "insertNativeMap", "mapId is null or empty!"), call("insertNativeMap", "{\"style\":{}}", 51));
        assertEquals(failed(52, "removeNativeMap", "map fragment not found, mapId:nope"),
                call("removeNativeMap", "{\"mapId\":\"nope\"}", 52));
        // the host's map refuses an update of a map it does not hold
        assertEquals(failed(53, "updateNativeMap", "no map nope"), call("updateNativeMap", "{\"mapId\":\"nope\"}", 53));
        assertEquals(0, page.getNativeMapContainer().getChildCount());
    }

    @Test
    public void mapCallFailsWhenTheHostAppGivesNoMap() throws Exception {
        // Clearing the host's map handler leaves no map module for the event.
        CustomMapEventHelper.setEventHandler(null);
        // the event goes to the SDK's event layer, where no module takes it
        assertEquals(failed(55, "insertNativeMap", "no module for insertNativeMap"),
                call("insertNativeMap", "{\"mapId\":\"m1\"}", 55));
        assertEquals(0, page.getNativeMapContainer().getChildCount());
    }

    @Test
    public void webRTCVideoIsPlacedMovedAndRemovedById() throws Exception {
        // A WebRTC video takes its id under "id" and its place under "position". Its SurfaceView
        // is the first child of the container.
        assertEquals(ok(61, "insertWebRTCVideo"), call("insertWebRTCVideo", "{\"id\":\"v1\",\"position\":" + PLACE + "}", 61));
        FrameLayout videos = page.getWebRTCContainerView();
        SurfaceView surface = (SurfaceView) videos.getChildAt(0);
        assertPlaced(surface, 100, 20);

        assertEquals(ok(62, "updateWebRTCVideo"), call("updateWebRTCVideo", "{\"id\":\"v1\",\"position\":" + MOVE + "}", 62));
        assertPlaced(surface, 40, 0);
        // An audio insert is sent with only an id and no position, and is answered ok.
        assertEquals(ok(63, "insertWebRTCAudio"), call("insertWebRTCAudio", "{\"id\":\"a1\"}", 63));

        assertEquals(ok(64, "removeWebRTCVideo"), call("removeWebRTCVideo", "{\"id\":\"v1\"}", 64));
        assertEquals(0, videos.getChildCount());
        assertEquals(View.GONE, videos.getVisibility());
    }

    @Test
    public void webRTCCallsWithoutTheEngineOrOnAnUnknownIdFail() throws Exception {
        // Unknown ids are refused with an empty reason, so errMsg ends right after ":fail".
        assertEquals(failed(72, "updateWebRTCVideo", ""), call("updateWebRTCVideo", "{\"id\":\"nope\"}", 72));
        assertEquals(failed(73, "removeWebRTCAudio", ""), call("removeWebRTCAudio", "{\"id\":\"nope\"}", 73));
        // a host app that registers no WebRTC engine
        EventHelper.register(null, StandInWebRTCEngine.EVENTS);
        assertEquals(failed(71, "insertWebRTCVideo", ""), call("insertWebRTCVideo", "{\"id\":\"v1\"}", 71));
        assertEquals(0, page.getWebRTCContainerView().getChildCount());
    }

    private void allowCamera(AppletScopeBean.Status status) {
        // The camera scope is stored under "components-app", the same applet id as the host, and
        // insertCamera checks that scope.
        new AppletScopeManager(activity, "components-app").updateAppletScope(new AppletScopeBean("scope.camera", status));
    }

    @Test
    public void inlineCameraOpensOnThePageAndTakesUpdates() throws Exception {
        // Robolectric's camera list gets a back-facing camera at index 0 for the inline camera to
        // open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        allowCamera(AppletScopeBean.Status.ALLOW);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera calls name this page explicitly by its core id.
        int webviewId = page.getPageCoreId();

        call("insertCamera", "{\"cameraId\":\"cam1\",\"webviewId\":" + webviewId
                + ",\"position\":{\"left\":0,\"top\":0,\"width\":120,\"height\":90}}", 11);
        // The inline camera view holds a frame tagged with the cameraId. The preview is the
        // frame's first child.
        ViewGroup frame = (ViewGroup) page.getInlineCameraView().getChildAt(0);
        assertEquals("cam1", frame.getTag());
        CameraView preview = (CameraView) frame.getChildAt(0);
        // the preview's surface comes: the camera opens and the service is answered with its zoom
        for (android.view.SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        String opened = shadowOf(serviceWebView()).getLastEvaluatedJavascript();
        // Only the prefix is checked, because the maxZoom value comes from the camera.
        assertTrue(opened, opened.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler(11,{\"errMsg\":\"insertCamera:ok\",\"maxZoom\""));

        // The flash mode "torch" is accepted.
        String flash = call("updateCamera", "{\"cname\":\"flash\",\"data\":\"torch\",\"webviewId\":" + webviewId + "}", 12);
        assertEquals(answer(12, "{\"errMsg\":\"updateCamera:ok\"}"), flash);
        // An unknown cname is refused with "- unknown cname:" followed by the name.
        String unknown = call("updateCamera", "{\"cname\":\"zoomIn\",\"webviewId\":" + webviewId + "}", 13);
        assertEquals(answer(13, "{\"errMsg\":\"updateCamera:fail - unknown cname:zoomIn\"}"), unknown);

        // Removing the camera empties the frame that held the preview.
        call("removeCamera", "{\"webviewId\":" + webviewId + "}", 14);
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void scanModeCameraSendsTheCodeItSees() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        allowCamera(AppletScopeBean.Status.ALLOW);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call("insertCamera", "{\"cameraId\":\"scan1\",\"mode\":\"scanCode\",\"webviewId\":" + page.getPageCoreId()
                + ",\"position\":{\"left\":0,\"top\":0,\"width\":120,\"height\":90}}", 31);
        CameraView preview = (CameraView) ((ViewGroup) page.getInlineCameraView().getChildAt(0)).getChildAt(0);
        for (android.view.SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The current camera is the BarcodeCamera opened for scan1. Its private "camera" field is
        // read by reflection so the device's shadow can feed preview frames.
        BarcodeCamera camera = CameraManager.Companion.getOrCreate(host).getCurrentAs();
        Field field = BarcodeCamera.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera device = (Camera) field.get(camera);
        // A one-element-per-dimension array lets the lambda hand back the width and height, since
        // locals it captures must be effectively final.
        int[] size = new int[2];
        camera.addPreviewCallback((cam, data, width, height) -> {
            size[0] = width;
            size[1] = height;
        });
        // This 8-byte frame is sent only so the preview callback reports the preview size.
        shadowOf(device).invokePreviewCallback(new byte[8]);

        // an NV21 frame whose luminance holds a QR code
        int width = size[0];
        int height = size[1];
        int side = Math.min(width, height);
        BitMatrix matrix = new QRCodeWriter().encode("scan-me", BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (x < side && y < side && matrix.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(device).invokePreviewCallback(frame);
        String sent = "";
        // The answer is polled for: up to 100 rounds of 20 ms, about 2 seconds, idling the looper
        // each round so a posted answer can run.
        for (int i = 0; i < 100 && !sent.contains("onCameraScanCode"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            sent = shadowOf(serviceWebView()).getLastEvaluatedJavascript();
        }
        assertTrue(sent, sent.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler(onCameraScanCode,{"));
        // The JSON runs from the first '{' up to the closing ')' of the callback call, which is
        // dropped.
        JSONObject code = new JSONObject(sent.substring(sent.indexOf('{'), sent.length() - 1));
        assertEquals("scan-me", code.getString("result"));
        assertEquals("QR_CODE", code.getString("type"));
    }

    @Test
    public void cameraRefusedByTheUserIsAnsweredSo() throws Exception {
        // With the camera scope set to DISALLOW, insertCamera answers "auth deny" and adds no
        // frame.
        allowCamera(AppletScopeBean.Status.DISALLOW);
        String refused = call("insertCamera", "{\"cameraId\":\"cam1\",\"webviewId\":" + page.getPageCoreId() + "}", 21);
        assertEquals(answer(21, "{\"errMsg\":\"insertCamera:fail auth deny\"}"), refused);
        assertEquals(0, page.getInlineCameraView().getChildCount());
    }
}
