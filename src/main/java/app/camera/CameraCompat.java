package app.camera;

import android.graphics.Rect;
import android.hardware.camera2.TotalCaptureResult;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import options.CaptureOptionsBuilder;

/** A camera's zoom: its range, the crop region a zoom ratio gives, and the results that complete it. */
public interface CameraCompat {
    float getMinZoom();

    float getMaxZoom();

    void setZoomRatio(float ratio, Completer completer);

    Rect getCropRegion();

    void applyCropRegion(CaptureOptionsBuilder builder);

    void onCaptureResult(TotalCaptureResult result);

    void clearState();

    void cancelCapture();

    /** The one-tap login's debug log. */
    static void logDebug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    /** The one-tap login's error log. */
    static void logError(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
