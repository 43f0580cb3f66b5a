/*
 * Tests the applet service APIs end to end. Each test launches an applet served by a local store
 * server and feeds calls into the service bridge the way the service script would. It then runs
 * the main looper and compares the last JavaScript evaluated in the service web view with the
 * expected callback. The shared fields are filled only by launch, so every test calls it first.
 * stopStore stops the server and clears the used-applet store after each test. Dialogs,
 * permissions, the vibrator, media players and the camera are Robolectric shadows that the tests
 * steer directly.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvonix.lib.applet.barcode.CameraView;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.utils.FinFileResourceUtil;
import com.syvonix.lib.applet.webview.IWebView;
import com.syvonix.storeserver.StoreServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/**
 * Service APIs of an applet launched from the store, called through the service bridge as its script
 * calls them: authorize and getSetting, vibrate, an audio context (innerAudio), the inline camera's
 * photo and zoom.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceBridgeApisTest {

    /**
     * Set by launch and stopped after every test, so each test gets its own store server.
     */
    private StoreServer server;
    private AppHost host;
    private JSBridgeInvoker service;
    private WebView serviceView;

    /**
     * Runs after each test; besides stopping the server it calls clearDefault on the used-applet
     * store, so one launch leaves nothing behind for the next test's launch.
     */
    @After
    public void stopStore() {
        server.stop();
        StoreManager.Companion.getOrCreateInstance(RuntimeEnvironment.getApplication(), true).getUsedAppletStore().clearDefault();
    }

    /**
     * Serves the applet's service.html and one index page under appId, launches it, and waits
     * until the service bridge of a one-page app is ready. It keeps the service's WebView, which
     * it finds by unwrapping the first child of the app service container.
     */
    private void launch(String appId) throws Exception {
        server = ApiTestSupport.startStore(appId, "service.html", "pages/index/index.html");
        host = ApiTestSupport.launch(appId);
        service = ApiTestSupport.serviceReady(host, ApiTestSupport.ONE_PAGE_APP);
        serviceView = (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
    }

    /** The call as the service script sends it; what the service was sent last. */
    private String call(String event, String params, int callbackId) throws Exception {
        // invokeHandler only queues the work; the answer shows up in the web view once the main
        // looper is idled.
        service.invokeHandler(event, params, callbackId);
        return idle();
    }

    private String idle() {
        // Runs every queued main-looper task so a posted callback is evaluated before reading.
        // Only the latest evaluated script is returned, so earlier ones in the same idle are lost.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(serviceView).getLastEvaluatedJavascript();
    }

    /**
     * Builds the exact callback script, e.g. answer(1, "{\"errMsg\":\"authorize:ok\"}") gives
     * javascript:ServiceJSBridge.invokeCallbackHandler(1,{"errMsg":"authorize:ok"}).
     */
    private static String answer(int callbackId, String json) {
        return "javascript:ServiceJSBridge.invokeCallbackHandler(" + callbackId + "," + json + ")";
    }

    private static void click(AlertDialog dialog, int which) {
        // performClick runs the button's listener as a user's tap would, which is what lets the
        // pending API call finish.
        dialog.getButton(which).performClick();
    }

    @Test
    public void authorizeAsksOnceKeepsTheAnswerAndRefusesAnUnknownScope() throws Exception {
        launch("auth-app");
        // The first request for a scope shows a dialog and sends no answer yet; the callback waits
        // on the user's choice.
        call("authorize", "{\"scope\":\"scope.record\"}", 1);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(asked.isShowing());
        click(asked, DialogInterface.BUTTON_POSITIVE);
        // Once the positive button is clicked, the deferred callback is flushed by idling.
        assertEquals(answer(1, "{\"errMsg\":\"authorize:ok\"}"), idle());
        // answered from what was kept: no second dialog
        assertEquals(answer(2, "{\"errMsg\":\"authorize:ok\"}"), call("authorize", "{\"scope\":\"scope.record\"}", 2));
        // assertSame proves the second authorize opened no new dialog, since the latest dialog is
        // still the first one.
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        // getSetting reports the grant kept from the first answer under authSetting.
        assertEquals(answer(3, "{\"errMsg\":\"getSetting:ok\",\"authSetting\":{\"scope.record\":true}}"),
                call("getSetting", "{}", 3));

        call("authorize", "{\"scope\":\"scope.camera\"}", 4);
        // Refusing the camera dialog gives an auth deny failure under callback id 4.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(answer(4, "{\"errMsg\":\"authorize:fail auth deny\"}"), idle());
        // A scope the API does not know is refused straight away, in the call's own answer.
        assertEquals(answer(5, "{\"errMsg\":\"authorize:fail invalid scope\"}"), call("authorize", "{\"scope\":\"scope.nothing\"}", 5));
    }

    @Test
    public void vibrateShortAndLongDriveTheVibrator() throws Exception {
        launch("vibrate-app");
        // installed, the app holds what its manifest asks for (VIBRATE is granted at install)
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the package's manifest requests, VIBRATE among them, as an
        // installed app would have them.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowVibrator vibrator = shadowOf((Vibrator) host.getActivity().getSystemService(Context.VIBRATOR_SERVICE));
        assertEquals(answer(1, "{\"errMsg\":\"vibrateLong:ok\"}"), call("vibrateLong", "{}", 1));
        // vibrateLong drives the vibrator for 400 ms, and vibrateShort with type heavy for 150 ms.
        assertEquals(400L, vibrator.getMilliseconds());
        assertEquals(answer(2, "{\"errMsg\":\"vibrateShort:ok\"}"), call("vibrateShort", "{\"type\":\"heavy\"}", 2));
        assertEquals(150L, vibrator.getMilliseconds());
    }

    @Test
    public void anAudioContextPlaysALocalFilePausesSeeksAndStops() throws Exception {
        launch("audio-app");
        String song = host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), "finfile://song.mp3");
        // the device's player knows the file: 5 s long, ready at once
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player's shadow as it is created, so the test can find the player that
        // setSrc makes.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));

        assertEquals(answer(1, "{\"errMsg\":\"innerAudio:ok\"}"), call("innerAudio", "{\"method\":\"create\",\"audioId\":\"a1\"}", 1));
        // create alone builds no player; one appears only once a source is set.
        assertTrue(players.isEmpty());
        String ready = call("innerAudio", "{\"method\":\"setSrc\",\"audioId\":\"a1\",\"src\":\"finfile://song.mp3\"}", 2);
        // The 5000 ms duration given to the shadow comes back in onCanplay as duration 5, in
        // seconds. The 0 preparation delay makes it ready within the setSrc call.
        assertTrue(ready, ready.contains("onInnerAudio") && ready.contains("\"method\":\"onCanplay\",\"data\":{\"duration\":5}"));
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(song), player.getDataSource());

        assertEquals(answer(3, "{\"errMsg\":\"innerAudio:ok\"}"), call("innerAudio", "{\"method\":\"play\",\"audioId\":\"a1\"}", 3));
        assertEquals(State.STARTED, player.getState());
        call("innerAudio", "{\"method\":\"pause\",\"audioId\":\"a1\"}", 4);
        assertEquals(State.PAUSED, player.getState());
        call("innerAudio", "{\"method\":\"seek\",\"audioId\":\"a1\",\"position\":2}", 5);
        // Seeking to position 2 seconds puts the player at 2000 ms.
        assertEquals(2000, player.getCurrentPositionRaw());
        call("innerAudio", "{\"method\":\"stop\",\"audioId\":\"a1\"}", 6);
        // stop leaves the player in END, so a later play on it would need a new player.
        assertEquals(State.END, player.getState());
        // An unrecognised method is answered through the callback with a fail message, not by
        // throwing.
        assertEquals(answer(7, "{\"errMsg\":\"innerAudio:fail unknown method\"}"), call("innerAudio", "{\"method\":\"rewind\",\"audioId\":\"a1\"}", 7));
    }

    @Test
    public void anAudioContextCreatedAgainUnderItsIdStopsTheOldPlayer() throws Exception {
        launch("audio-app");
        String song = host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), "finfile://song.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));

        // create with a src and autoplay true starts a player at once, without a separate setSrc
        // or play.
        call("innerAudio", "{\"method\":\"create\",\"audioId\":\"a1\",\"src\":\"finfile://song.mp3\",\"autoplay\":true}", 1);
        assertEquals(State.STARTED, players.get(0).getState());
        call("innerAudio", "{\"method\":\"create\",\"audioId\":\"a1\"}", 2);
        // Creating a1 again ends the player the first create started.
        assertEquals(State.END, players.get(0).getState());
    }

    @Test
    public void theInlineCameraTakesAPhotoAndZooms() throws Exception {
        launch("camera-app");
        // Registers a back-facing camera at id 0 so the inline camera has a device to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // the device's back camera zooms in 30 steps
        Camera device = Camera.open(0);
        // The zoom support flag and max-zoom of 30 are set on this Parameters object, and the same
        // object is read at the end to check the zoom applied.
        Camera.Parameters parameters = device.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 30);
        device.release();
        PageCore page = host.getPageManager().getCurrentPage().getPageCore();
        // Before insertCamera has placed a camera there is nothing to shoot, so the photo is
        // refused.
        assertEquals(answer(1, "{\"errMsg\":\"takeCameraPhoto:fail no camera\"}"), call("takeCameraPhoto", "{}", 1));

        // Places the camera on the current page by its page core id, in a 120 by 90 box at the top
        // left.
        call("insertCamera", "{\"cameraId\":\"cam1\",\"webviewId\":" + page.getPageCoreId()
                + ",\"position\":{\"left\":0,\"top\":0,\"width\":120,\"height\":90}}", 2);
        // The applet's own camera dialog is accepted first; only then does the system permission
        // request follow.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        idle();
        // the user lets the app use the camera when the system asks
        ShadowActivity.PermissionsRequest asked = shadowOf(host.getActivity()).getLastRequestedPermission();
        // Exactly one permission, CAMERA, is asked for.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Passes the grant back to the activity as the system would, which lets the camera view be
        // built.
        host.getActivity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // The preview sits two levels down inside the page's inline camera view.
        CameraView preview = (CameraView) ((ViewGroup) page.getInlineCameraView().getChildAt(0)).getChildAt(0);
        // The fake surface never signals by itself. Calling surfaceCreated on each registered
        // callback lets the preview open the camera, and only then does insertCamera answer.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // insertCamera answers ok with maxZoom 1 once the surface exists.
        assertEquals(answer(2, "{\"errMsg\":\"insertCamera:ok\",\"maxZoom\":1}"), idle());

        String photo = call("takeCameraPhoto", "{}", 3);
        // The photo answer carries more than errMsg, so only its start is compared exactly.
        assertTrue(photo, photo.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler(3,{\"errMsg\":\"takeCameraPhoto:ok\""));
        // Takes the JSON between the first brace and the closing parenthesis of the callback
        // script to read tempImagePath.
        String path = new JSONObject(photo.substring(photo.indexOf('{'), photo.length() - 1)).getString("tempImagePath");
        File jpeg = new File(host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), path));
        assertTrue(path, path.endsWith(".jpg") && jpeg.isFile());
        // The photo is saved in the same folder where the applet's temp files go.
        assertEquals(FinFileResourceUtil.INSTANCE.getTempFinFile(host.getActivity(), host.getAppConfig(), "x").getParent(), jpeg.getParent());

        assertEquals(answer(4, "{\"errMsg\":\"setCameraZoom:ok\",\"zoom\":0.5}"), call("setCameraZoom", "{\"zoom\":0.5}", 4));
        // A zoom of 0.5 reaches the device as zoom index 13 on these parameters, and the answer
        // echoes the 0.5 requested.
        assertEquals(13, parameters.getZoom());
    }
}
