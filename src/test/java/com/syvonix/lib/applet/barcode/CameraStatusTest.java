/*
 * Checks two CameraStatus computations: zoom values mapped to step indices and back, and the
 * preview size derived from a camera size for a phone-sized portrait screen.
 */
package com.syvonix.lib.applet.barcode;

import static org.junit.Assert.assertEquals;

import com.syvonix.lib.applet.utils.Size2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CameraStatusTest {

    @Test
    public void zoomStepsAreClampedToTheCameraMaximum() {
        CameraApi.CameraStatus status = new CameraApi.CameraStatus("medium", "scanCode", "auto", "medium");
        status.setMaxZoomIndex(9);
        // With nine as the top index, 0.5 comes back unchanged, 2.0 comes back as 1.0 and 0.05 as
        // 0.1, so requests outside the range land on its ends.
        assertEquals(0.5f, status.applyZoomIndex(status.indexOfZoom(0.5f)), 1e-6f);
        assertEquals(1.0f, status.applyZoomIndex(status.indexOfZoom(2.0f)), 1e-6f);
        assertEquals(0.1f, status.applyZoomIndex(status.indexOfZoom(0.05f)), 1e-6f);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void highResolutionPreviewIsCappedAndKeepsTheViewRatioWithEvenWidth() {
        CameraApi.CameraStatus status = new CameraApi.CameraStatus("high", "normal", "auto", "medium");
        Size2 size = status.computePreviewSize(RuntimeEnvironment.getApplication(), new Size2(1080, 1920));
        // On a 360x640 dp screen, 880x1565 keeps the screen's ratio (880/1565 ≈ 0.562 against
        // 360/640 = 0.5625) with an even width.
        assertEquals(1565, size.getHeight());
        assertEquals(880, size.getWidth());
    }
}
