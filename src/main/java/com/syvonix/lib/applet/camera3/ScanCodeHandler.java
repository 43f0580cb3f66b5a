/*
 * Turns a decoded barcode result into a JSON payload and delivers it to the page's
 * "onCameraScanCode" callback on the main thread. onScanResult picks two corner points with the
 * two corner helpers, builds a box from them, has ScanResultJsonFactory build the JSON, adds a
 * "type" field and posts the callback. A JSONException is rethrown unchecked through sneakyThrow,
 * so onScanResult declares no checked exception.
 */
package com.syvonix.lib.applet.camera3;

import android.graphics.RectF;

import com.syvonix.lib.applet.api.device.ScanResultJsonFactory;
import com.syvonix.lib.applet.barcode.CameraApi;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.utils.MainThreadHandler;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class ScanCodeHandler implements CameraApi.BaseScanCallback {

    /**
     * Page that receives every scan callback; the constructor rejects null.
     */
    private final PageCore pageCore;

    public ScanCodeHandler(@NotNull PageCore pageCore) {
        super();
        Intrinsics.checkNotNullParameter(pageCore, "pageCore");
        this.pageCore = pageCore;
    }

    @Override
    public void onScanResult(@NotNull Result result) {
        try {
            Intrinsics.checkNotNullParameter(result, "result");
            ResultPoint cornerPoint = findMaxCorner(result.getResultPoints());
            // With no result points there is no box, and the result is sent without one.
            ResultPoint cornerPoint2 = findMinCorner(result.getResultPoints());
            String format = result.getBarcodeFormat().name();
            // The smallest-sum point becomes left/top and the largest-sum point becomes
            // right/bottom, so points (10,40), (50,20), (60,70) with sums 50, 70, 130 give
            // RectF(10,40,60,70), not the extent of all points.
            RectF box = cornerPoint == null || cornerPoint2 == null ? null
                    : new RectF(cornerPoint2.getX(), cornerPoint2.getY(), cornerPoint.getX(), cornerPoint.getY());
            JSONObject data = ScanResultJsonFactory.create(result.getText(), format, null, box);
            // Repeats the barcode format name under "type", beside whatever the factory already
            // wrote.
            data.put("type", format);
            // The callback runs later on the main thread, so onScanResult returns before the page
            // sees the result; data is captured by the anonymous Runnable.
            MainThreadHandler.get().post(new Runnable() {
                @Override
                public void run() {
                    pageCore.invokeCallback("onCameraScanCode", data.toString());
                }
            });
        } catch (JSONException e) {
            // The return type only lets this be written as a throw statement; the call itself
            // throws the original JSONException.
            throw sneakyThrow(e);
        }
    }

    // Point with the largest x + y, or null when there are no points
    private static ResultPoint findMaxCorner(ResultPoint[] points) {
        if (points == null || points.length == 0) {
            return null;
        }
        ResultPoint best = points[0];
        float bestSum = best.getX() + best.getY();
        for (int i = 1; i < points.length; i++) {
            ResultPoint candidate = points[i];
            float sum = candidate.getX() + candidate.getY();
            // The comparison is strict, so on equal sums the earlier point is kept.
            if (Float.compare(bestSum, sum) < 0) {
                best = candidate;
                bestSum = sum;
            }
        }
        return best;
    }

    // Point with the smallest x + y, or null when there are no points
    private static ResultPoint findMinCorner(ResultPoint[] points) {
        if (points == null || points.length == 0) {
            return null;
        }
        ResultPoint best = points[0];
        float bestSum = best.getX() + best.getY();
        for (int i = 1; i < points.length; i++) {
            ResultPoint candidate = points[i];
            float sum = candidate.getX() + candidate.getY();
            // The comparison is strict, so on equal sums the earlier point is kept.
            if (Float.compare(bestSum, sum) > 0) {
                best = candidate;
                bestSum = sum;
            }
        }
        return best;
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the checked exception passes through unchanged and is not
        // wrapped.
        throw (T) thrown;
    }
}
