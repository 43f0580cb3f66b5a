/*
 * Tests CameraCaptureAdapter's capture-session and camera-list roles against Robolectric's camera2
 * shadows. Before each test a single back-facing camera "0" is registered with the CameraManager.
 * open opens that camera on the main looper and idles the looper, so onOpened has run before it
 * returns. The session test expects the session to be configured through the caller's executor
 * exactly once. The refusal test expects IllegalArgumentException for a high-speed type, null
 * outputs or a null executor, and the list test expects each requested id to be read and an
 * unknown one to fail.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import app.camera2.CameraEntry;
import app.device.DeviceCallbacks;
import app.init.InitException;
import app.sessions.OutputConfig;
import app.sessions.SessionConfig;
import app.sessions.SessionConfigImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The camera list and capture-session roles of CameraCaptureAdapter on Robolectric's camera2. */
@RunWith(RobolectricTestRunner.class)
public class CameraSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CameraManager manager;

    @Before
    public void addBackCamera() {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // LENS_FACING is set so the list test can read the facing back from the entry's
        // characteristics.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(manager).addCamera("0", characteristics);
    }

    private CameraDevice open() throws Exception {
        // A one-slot array lets the anonymous callback hand the opened device out.
        CameraDevice[] opened = new CameraDevice[1];
        manager.openCamera("0", new CameraDevice.StateCallback() {
            public void onOpened(CameraDevice camera) { opened[0] = camera; }
            public void onDisconnected(CameraDevice camera) { }
            public void onError(CameraDevice camera, int error) { }
        }, new Handler(Looper.getMainLooper()));
        // openCamera reports on the handler, so the looper must be idled before opened[0] is
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(opened[0]);
        return opened[0];
    }

    @Test
    public void aSessionIsCreatedOnTheOpenedCameraAndReportedOnTheCallersExecutor() throws Exception {
        CameraDevice device = open();
        Surface surface = new Surface(new SurfaceTexture(0));
        CameraCaptureSession[] configured = new CameraCaptureSession[1];
        int[] onExecutor = new int[1];
        CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
            public void onConfigured(CameraCaptureSession session) { configured[0] = session; }
            public void onConfigureFailed(CameraCaptureSession session) { }
        };
        List<OutputConfig> outputs = Arrays.asList(new OutputConfig(surface, "2"));
        // Session type 0 with one output; the executor counts each task before running it, so the
        // test can see that the callback went through it.
        SessionConfig config = new SessionConfig(new SessionConfigImpl(0, outputs, null, task -> { onExecutor[0]++; task.run(); }, callback));
        new CameraCaptureAdapter(device, new DeviceCallbacks(new Handler(Looper.getMainLooper()))).createCaptureSession(config);
        // Idling lets the camera report onConfigured, which the counting executor passes on to
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(configured[0]);
        assertEquals(1, onExecutor[0]);
        // collectSurfaces returns the outputs' surfaces, here the single one.
        assertEquals(Collections.singletonList(surface), CameraCaptureAdapter.collectSurfaces(outputs));
    }

    @Test
    public void highSpeedAndUnconfiguredSessionsAreRefused() throws Exception {
        CameraDevice device = open();
        // DeviceCallbacks gets a null handler, since each call below is expected to throw.
        CameraCaptureAdapter adapter = new CameraCaptureAdapter(device, new DeviceCallbacks(null));
        CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
            public void onConfigured(CameraCaptureSession session) { }
            public void onConfigureFailed(CameraCaptureSession session) { }
        };
        List<OutputConfig> none = Collections.emptyList();
        try {
            // Session type 1 is refused with a message that starts "High speed".
            adapter.createCaptureSession(new SessionConfig(new SessionConfigImpl(1, none, null, Runnable::run, callback)));
            fail("high speed");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("High speed"));
        }
        try {
            // A null output list and a null executor are each refused with their own message.
            adapter.createCaptureSession(new SessionConfig(new SessionConfigImpl(0, null, null, Runnable::run, callback)));
            fail("no outputs");
        } catch (IllegalArgumentException expected) {
            assertEquals("Invalid output configurations", expected.getMessage());
        }
        try {
            adapter.createCaptureSession(new SessionConfig(new SessionConfigImpl(0, none, null, null, callback)));
            fail("no executor");
        } catch (IllegalArgumentException expected) {
            assertEquals("Invalid executor", expected.getMessage());
        }
    }

    @Test
    public void theCameraListReadsEachCameraAndRefusesAnUnknownOne() throws Exception {
        // Built from a context and a set of ids, the adapter maps each id to a CameraEntry in
        // primary.
        CameraCaptureAdapter list = new CameraCaptureAdapter(context, null, new LinkedHashSet<>(Collections.singletonList("0")));
        CameraEntry back = (CameraEntry) ((Map) list.primary).get("0");
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, (int) back.characteristics.get(CameraCharacteristics.LENS_FACING));
        try {
            // Id 7 was never registered, so construction fails with InitException.
            new CameraCaptureAdapter(context, null, new LinkedHashSet<>(Arrays.asList("0", "7")));
            fail("camera 7 does not exist");
        } catch (InitException expected) {
        }

        // In this form primary is a set: adding FRONT gives one entry, and -1 is refused.
        CameraCaptureAdapter selector = new CameraCaptureAdapter(0, null);
        selector.addLensFacing(CameraCharacteristics.LENS_FACING_FRONT);
        assertEquals(1, ((LinkedHashSet) selector.primary).size());
        try {
            selector.addLensFacing(-1);
            fail("-1 is no lens facing");
        } catch (IllegalArgumentException expected) {
        }
    }
}
