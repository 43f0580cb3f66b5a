/*
 * Registers a back camera at id 0 and a front camera at id 1 with ShadowCamera, then wraps a
 * Robolectric activity and a SurfaceView-based CameraSurface in BarcodeCamera. Frames are fed by
 * invoking the shadow preview callback on BarcodeCamera's private android Camera, read by
 * reflection. The scan test learns the preview size from a first dummy frame, then builds an NV21
 * frame whose luminance plane holds a QR code and waits for the decode result. The photo test asks
 * for a photo with the camera closed, then with an invalid id, then after a real open.
 */
package com.syvonix.lib.applet.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvonix.lib.applet.camera.CameraSurface;
import com.syvonix.lib.applet.utils.Size2;

import org.jetbrains.annotations.NotNull;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The page's camera on Robolectric's camera: opened, frames handed on, a code scanned, a photo.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCameraTest {

    /**
     * A minimal CameraSurface. Size and surface come straight from the SurfaceView and its holder.
     */
    private static class Preview extends SurfaceView implements CameraSurface {
        Preview(Activity activity) {
            super(activity);
        }

        @NotNull
        @Override
        public Size2 getSize() {
            return new Size2(getWidth(), getHeight());
        }

        @NotNull
        @Override
        public Surface getSurface() {
            return getHolder().getSurface();
        }
    }

    private BarcodeCamera camera;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        camera = new BarcodeCamera(activity, new Preview(activity));
    }

    private Camera androidCamera() throws Exception {
        // Reads the private "camera" field, so the shadow of the open camera can be driven
        // directly.
        Field field = BarcodeCamera.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(camera);
    }

    @Test
    public void scanModeCameraDecodesACodeFromAFrame() throws Exception {
        // getDeviceIds reports the front camera at id 1, as registered in setUp.
        assertEquals(1, (int) camera.getDeviceIds().getFacingFront());
        List<CameraApi.CameraStatus> statuses = new ArrayList<>();
        camera.open(camera.getDeviceIds().getFacingBack(),
                new CameraApi.CameraStatus("medium", "scanCode", "auto", "medium"), statuses::add);
        assertTrue(camera.isStarted());
        assertTrue(camera.isScanning());
        assertEquals(1, statuses.size());

        int[] size = new int[2];
        camera.addPreviewCallback((cam, data, width, height) -> {
            size[0] = width;
            size[1] = height;
        });
        List<Result> results = new ArrayList<>();
        camera.setScanCallback(results::add);
        // This 8-byte frame only reveals the preview width and height to the added preview
        // callback.
        shadowOf(androidCamera()).invokePreviewCallback(new byte[8]);
        assertTrue(size[0] > 0 && size[1] > 0);

        // an NV21 frame whose luminance holds a QR code
        int width = size[0];
        int height = size[1];
        // The QR code is a square of side min(width, height), drawn in the frame's top-left
        // corner.
        int side = Math.min(width, height);
        BitMatrix matrix = new QRCodeWriter().encode("https://127.0.0.1/applet", BarcodeFormat.QR_CODE, side, side);
        // NV21 holds width*height luminance bytes followed by width*height/2 chroma bytes. For
        // example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x < side && y < side && matrix.get(x, y);
                // Dark modules get luminance 0 and everything else 255, including pixels outside
                // the square.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        for (int i = width * height; i < frame.length; i++) {
            // 128 is neutral chroma, so the frame carries no colour and only the luminance
            // matters.
            frame[i] = (byte) 128;
        }
        shadowOf(androidCamera()).invokePreviewCallback(frame);
        // Waits up to 100 × 20 ms, idling the main looper each time so a result posted there
        // reaches the callback.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one result must arrive from this single frame, carrying the encoded text.
        assertEquals(1, results.size());
        assertEquals("https://127.0.0.1/applet", results.get(0).getText());

        // The state runs through pause and resume, and stop leaves the camera no longer busy.
        camera.pause();
        assertTrue(camera.isPaused());
        camera.resume();
        assertTrue(camera.isStarted());
        camera.stop();
        assertFalse(camera.isBusy());
    }

    @Test
    public void photoIsWrittenOnlyWhileTheCameraRuns() {
        List<Object> outcome = new ArrayList<>();
        CameraApi.ResultCallback<File> callback = new CameraApi.ResultCallback<File>() {
            @Override
            public void onSuccess(File result) {
                outcome.add(result);
            }

            @Override
            public void onError(@NotNull Throwable error) {
                outcome.add(error);
            }
        };
        camera.setPhotoCallback(callback);
        // Asking for a photo while no camera is open calls onError at once with an
        // IllegalStateException.
        assertTrue(outcome.get(0) instanceof IllegalStateException);

        // a camera id that isn't there leaves the camera closed
        camera.open(7, new CameraApi.CameraStatus(), null);
        assertFalse(camera.isStarted());

        // Id 0 is the back camera. Passing null as the status callback is accepted.
        camera.open(0, new CameraApi.CameraStatus(), null);
        camera.setPhotoCallback(callback);
        // The first outcome was the error, so the second entry is the photo file written while the
        // camera runs.
        File photo = (File) outcome.get(1);
        assertNotNull(photo);
        assertTrue(photo.exists());
        assertTrue(photo.getName().endsWith(".jpg"));
    }
}
