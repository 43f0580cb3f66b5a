/*
 * Registers a back camera mounted at 90 degrees with Robolectric's camera shadow. The selector
 * then picks from three landscape preview sizes for a portrait view, once when some size covers
 * the view and once when none does.
 */
package com.syvonix.lib.applet.camera;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class PreviewSizeSelectorTest {

    @Test
    public void picksSmallestSizeCoveringTheViewInDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // The info is stored under id 0, the id that both Camera.open and the selector's camera
        // argument use.
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        List<Camera.Size> sizes = Arrays.asList(
                camera.new Size(1920, 1080), camera.new Size(640, 480), camera.new Size(1280, 720));
        Display display = RuntimeEnvironment.getApplication()
                .getSystemService(WindowManager.class).getDefaultDisplay();

        // A back camera at 90 degrees on an upright display shows turned: 1280x720 covers 700x1000.
        Camera.Size chosen = PreviewSizeSelector.chooseSize(display, 0, sizes, 700, 1000);
        // Turned, 640x480 becomes 480x640 and falls short of 700x1000. 1920x1080 also covers the
        // view but has more pixels, which leaves 1280x720.
        assertEquals(1280, chosen.width);
        assertEquals(720, chosen.height);

        // Nothing covers 3000x3000: the heaviest size is taken.
        chosen = PreviewSizeSelector.chooseSize(display, 0, sizes, 3000, 3000);
        assertEquals(1920, chosen.width);
        camera.release();
    }
}
