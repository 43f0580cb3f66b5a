/*
 * Exercises the face-verification loading flow under Robolectric. Before each test, a local JDK
 * HttpServer serves fixed model bytes, and the FaceSdkManager singleton is started with a callback
 * that records result codes in order. Each flow test opens FaceVerifyLoadingActivity with empty
 * JSON meta info and checks the codes reported. settle alternates short sleeps with main-looper
 * runs so work handed back from background threads reaches the screen. One test checks
 * FileDownloader's MD5 check directly; the rest drive the camera, permission and back-button
 * branches through the fragment's message box.
 */
package face.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Pair;

import app.bridge.platform.FaceSdkManager;
import app.camera.Md5Utils;
import app.faceverify.FileDownloader;

import com.dtf.face.ui.toyger.FaceLoadingFragment;
import com.sun.net.httpserver.HttpServer;
import com.yhkj.ixy.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FaceVerifyFlowTest {
    /**
     * The expected digest is computed from these bytes in the test, so it follows any change to
     * them.
     */
    private static final byte[] MODEL = "model bytes".getBytes(StandardCharsets.UTF_8);
    private final List<String> results = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String modelUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; the real one is read back into modelUrl after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/model.dat", exchange -> {
            // The content length is declared as MODEL.length, so the client receives a
            // fixed-length body.
            exchange.sendResponseHeaders(200, MODEL.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(MODEL);
            }
        });
        server.start();
        modelUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/model.dat";
        // The front camera is present by default; the no-camera test turns it off again.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        FaceSdkManager manager = FaceSdkManager.getInstance();
        // The permission tests set nfcMode to true before opening the activity; every other test
        // runs with false.
        manager.nfcMode = false;
        // The manager is a singleton that keeps its state between tests, so its mode, verify id
        // and callback are set again here each time.
        manager.start(app, "zim-1", (code, result) -> results.add(code));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * setup() runs the activity through create, start and resume, so the flow has begun by the
     * time this returns.
     */
    private FaceVerifyLoadingActivity start(String meta) {
        Intent intent = new Intent(app, FaceVerifyLoadingActivity.class).putExtra("toyger_meta_info", meta);
        ActivityController<FaceVerifyLoadingActivity> controller = Robolectric.buildActivity(FaceVerifyLoadingActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the flow's worker and main-thread steps until the screen settles. */
    private void settle() throws Exception {
        // Fifty rounds of 20 ms give background work about a second. A flow that needs longer
        // would be asserted before it settles.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static FaceLoadingFragment fragment(FaceVerifyLoadingActivity activity) {
        // The cast gives access to the messageBox of the concrete fragment type.
        return (FaceLoadingFragment) activity.loadingFragment;
    }

    @Test
    public void modelDownloadKeepsAFileWithTheRightMd5AndRefusesAWrongOne() throws Exception {
        String dir = new File(app.getCacheDir(), "models").getAbsolutePath();
        // On success the pair holds the saved file and the URL it came from. The file's digest
        // equals that of the served bytes.
        Pair<File, String> good = FileDownloader.downloadWithRetry(0, modelUrl, dir, "good.dat", Md5Utils.md5Hex(MODEL));
        assertEquals(modelUrl, good.second);
        assertEquals(Md5Utils.md5Hex(MODEL), Md5Utils.fileMd5(good.first.getAbsolutePath()));

        // The served bytes do not have this expected digest. The pair then holds no file and the
        // text MD5-ERROR, and nothing is left under the target name.
        Pair<File, String> bad = FileDownloader.downloadWithRetry(0, modelUrl, dir, "bad.dat", "00000000000000000000000000000000");
        assertNull(bad.first);
        assertEquals("MD5-ERROR", bad.second);
        assertTrue(!new File(dir, "bad.dat").exists());
    }

    @Test
    public void aRefusedVerifyIdEndsTheFaceFlowWithItsError() throws Exception {
        // Restarting the singleton replaces the verify id set in setUp. The flow then reports
        // Z1001 and the activity finishes.
        FaceSdkManager.getInstance().start(app, "", (code, result) -> results.add(code));
        FaceVerifyLoadingActivity activity = start("{}");
        settle();
        assertEquals("[Z1001]", results.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeviceWithoutFrontCameraIsNotSupported() throws Exception {
        // Overrides setUp's front-camera feature, so the flow stops on the not-supported box.
        // Confirming that box reports Z1018.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        FaceVerifyLoadingActivity activity = start("{}");
        settle();
        FaceLoadingFragment fragment = fragment(activity);
        assertEquals(app.getString(R.string.dtf_message_box_title_not_support), fragment.messageBox.title.getText().toString());
        fragment.messageBox.confirm.performClick();
        assertEquals("[Z1018]", results.toString());
    }

    @Test
    public void withTheBundledModelAndTheCameraGrantedTheFaceScanPasses() throws Exception {
        // With the camera granted and nfcMode false, the flow runs to Z5120 and finishes with no
        // user input.
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        FaceVerifyLoadingActivity activity = start("{}");
        settle();
        assertEquals("[Z5120]", results.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedCameraShowsThePermissionBoxAndRefuseEndsTheFlow() throws Exception {
        FaceSdkManager.getInstance().nfcMode = true;
        // The camera is denied and nfcMode is true. The test then answers the permission request
        // itself with request code 1 and a denial, as the system would after a refusal.
        shadowOf(app).denyPermissions("android.permission.CAMERA");
        FaceVerifyLoadingActivity activity = start("{}");
        settle();
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.CAMERA"}, new int[] {PackageManager.PERMISSION_DENIED});

        FaceLoadingFragment fragment = fragment(activity);
        assertEquals(app.getString(R.string.dtf_camera_permission_open_hint), fragment.messageBox.message.getText().toString());
        // Cancelling the permission hint box ends the flow with Z1019.
        fragment.messageBox.cancel.performClick();
        assertEquals("[Z1019]", results.toString());
    }

    @Test
    public void backAsksAndOkLeavesWithTheUserExitCode() throws Exception {
        FaceSdkManager.getInstance().nfcMode = true;
        shadowOf(app).denyPermissions("android.permission.CAMERA");
        FaceVerifyLoadingActivity activity = start("{}");
        settle();
        // The first back press opens a box, and cancelling it reports nothing. The second press,
        // confirmed, leaves with Z1008.
        activity.onBackPressed();
        FaceLoadingFragment fragment = fragment(activity);
        fragment.messageBox.cancel.performClick();
        assertTrue(results.isEmpty());
        activity.onBackPressed();
        fragment.messageBox.confirm.performClick();
        assertEquals("[Z1008]", results.toString());
    }
}
