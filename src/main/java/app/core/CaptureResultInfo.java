package app.core;

import android.hardware.camera2.CaptureResult;

import app.support.ExifBuilder;
import core.CaptureResultData;

/**
 * A camera2 capture result as the camera code reads it: the 3A states (as CaptureResultData), the
 * request's tags, the sensor timestamp, the flash state (1 unknown, 2 none, 3 ready, 4 fired), the raw
 * result, and the EXIF tags it gives a picture.
 */
public interface CaptureResultInfo extends CaptureResultData {
    CaptureTags getSource();

    long getTimestamp();

    int getFlashState();

    CaptureResult getCaptureResult();

    void applyCaptureMetadata(ExifBuilder exif);
}
