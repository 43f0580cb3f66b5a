package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureResult;

import app.core.CaptureTags;
import app.support.ExifBuilder;

import camera.CapturedImage;

import core.AeState;
import core.AfState;
import core.AwbState;

import imaging.HttpRequest;

import java.util.Collections;
import java.util.Map;

import metadata.CaptureMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import session.FocusLockedSession;

/** A camera2 capture result read through CameraCaptureAdapter's capture-result role. */
@RunWith(RobolectricTestRunner.class)
public class CaptureResultStatesTest {
    private static CameraCaptureAdapter result(int af, int ae, int awb) {
        CaptureResult raw = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, af)
                .set(CaptureResult.CONTROL_AE_STATE, ae)
                .set(CaptureResult.CONTROL_AWB_STATE, awb)
                .build();
        return new CameraCaptureAdapter(new CaptureTags(Collections.emptyMap()), raw);
    }

    @Test
    public void focusLockedSessionKeepsOnlyFramesWhoseCaptureResultSettled() {
        FocusLockedSession session = new FocusLockedSession(new HttpRequest() { });
        CameraCaptureAdapter settled = result(4, 2, 2);
        CapturedImage sharp = new CapturedImage(new CaptureMetadata(settled, settled.getTimestamp()));
        session.offerIfFocused(sharp);
        assertFalse(sharp.closed);
        assertSame(sharp, session.takeLast());

        CapturedImage searching = new CapturedImage(new CaptureMetadata(result(4, 5, 2), 0L));
        session.offerIfFocused(searching);
        assertTrue(searching.closed);
    }

    @Test
    public void rawStatesMapToTheirThreeAStates() {
        AfState[] af = {AfState.INACTIVE, AfState.SCANNING, AfState.PASSIVE_FOCUSED, AfState.SCANNING,
                AfState.LOCKED_FOCUSED, AfState.LOCKED_NOT_FOCUSED, AfState.PASSIVE_NOT_FOCUSED, AfState.UNKNOWN};
        AeState[] ae = {AeState.INACTIVE, AeState.SEARCHING, AeState.CONVERGED, AeState.LOCKED,
                AeState.FLASH_REQUIRED, AeState.SEARCHING, AeState.UNKNOWN, AeState.UNKNOWN};
        AwbState[] awb = {AwbState.INACTIVE, AwbState.METERING, AwbState.CONVERGED, AwbState.LOCKED,
                AwbState.UNKNOWN, AwbState.UNKNOWN, AwbState.UNKNOWN, AwbState.UNKNOWN};
        for (int raw = 0; raw < 8; raw++) {
            CameraCaptureAdapter result = result(raw, raw, raw);
            assertEquals("af " + raw, af[raw], result.getAfState());
            assertEquals("ae " + raw, ae[raw], result.getAeState());
            assertEquals("awb " + raw, awb[raw], result.getAwbState());
        }
        CameraCaptureAdapter empty = new CameraCaptureAdapter(null, TotalCaptureResultBuilder.newBuilder().build());
        assertEquals(AfState.UNKNOWN, empty.getAfState());
        assertEquals(AeState.UNKNOWN, empty.getAeState());
        assertEquals(-1L, empty.getTimestamp());
        assertEquals(1, empty.getFlashState());
    }

    @Test
    public void exifTagsComeFromTheCaptureResult() {
        CaptureResult raw = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.JPEG_ORIENTATION, 90)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, 10_000_000L)
                .set(CaptureResult.LENS_APERTURE, 1.8f)
                .set(CaptureResult.SENSOR_SENSITIVITY, 400)
                .set(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST, 250)
                .set(CaptureResult.LENS_FOCAL_LENGTH, 4.25f)
                .set(CaptureResult.CONTROL_AWB_MODE, 0)
                .set(CaptureResult.FLASH_STATE, 3)
                .build();
        ExifBuilder exif = new ExifBuilder();
        new CameraCaptureAdapter(null, raw).applyCaptureMetadata(exif);
        Map<String, String> tags = exif.attributes.get(0);
        assertEquals("6", tags.get("Orientation"));
        assertEquals("0.01", tags.get("ExposureTime"));
        assertEquals("1.8", tags.get("FNumber"));
        assertEquals("800", tags.get("PhotographicSensitivity"));
        assertEquals("4250/1000", tags.get("FocalLength"));
        assertEquals("1", tags.get("WhiteBalance"));
        assertEquals("1", tags.get("Flash"));

        // A high sensitivity is capped at 16 bits; an automatic white balance and an unknown flash state.
        CaptureResult bright = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_SENSITIVITY, 70000)
                .set(CaptureResult.CONTROL_AWB_MODE, 1)
                .build();
        ExifBuilder second = new ExifBuilder();
        new CameraCaptureAdapter(null, bright).applyCaptureMetadata(second);
        assertEquals("65535", second.attributes.get(0).get("PhotographicSensitivity"));
        assertEquals("0", second.attributes.get(0).get("WhiteBalance"));
        assertNull(second.attributes.get(0).get("Flash"));
    }
}
