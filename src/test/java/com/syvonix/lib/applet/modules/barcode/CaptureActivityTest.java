/*
 * Drives the QR capture screen under Robolectric. open builds the screen with the onlyFromCamera
 * extra. picture writes a bitmap to a temporary PNG and returns its file Uri. pick clicks the
 * album button, answers the GET_CONTENT request with that Uri, and polls until the screen finishes
 * or shows a toast. The tests check four things: the decoded text and format come back as result
 * extras, a blank picture brings up the failure toast, camera-only mode hides the album button,
 * and a null SDK config makes the screen finish during create.
 */
package com.syvonix.lib.applet.modules.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The QR capture screen: a picked picture's code goes back to the caller; a picture without one is told. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Before
    public void setUp() {
        // Each test starts with a non-null config on the shared client.
        // withoutTheSdkSetUpTheScreenCloses then replaces it with null for its own run.
        FinAppClient.INSTANCE.setFinAppConfig(new FinAppConfig());
    }

    private static CaptureActivity open(boolean onlyFromCamera) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        intent.putExtra("onlyFromCamera", onlyFromCamera);
        // setup() runs the screen through to resumed, so the layout and its click listeners exist
        // before pick looks up selectImageIv.
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
    }

    private static Uri picture(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the decoder reads back exactly the
            // black and white modules drawn into the bitmap.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Picks the picture as the album would and waits for the decode to come back. */
    private static ShadowActivity pick(CaptureActivity activity, Uri uri) throws Exception {
        activity.findViewById(R.id.selectImageIv).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The click must have started an activity for result. Its intent is passed back to
        // receiveResult so the screen's onActivityResult gets the matching request code.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        // The decode may finish after posted work runs. The loop polls up to 100 times at 20 ms
        // each (about 2 s) and idles the main looper on each pass. It stops early once the screen
        // finishes (success) or a toast appears (failure).
        for (int i = 0; i < 100 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadow;
    }

    @Test
    public void aPickedPictureReturnsItsCode() throws Exception {
        // A 200 by 200 matrix matches the bitmap size, so the copy loop below maps one matrix cell
        // to one pixel.
        BitMatrix matrix = new QRCodeWriter().encode("https://example.invalid/applet?id=42", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            // BitMatrix.get takes column then row, the same order as setPixel.
            for (int y = 0; y < 200; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        CaptureActivity activity = open(false);
        ShadowActivity shadow = pick(activity, picture(bitmap));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("https://example.invalid/applet?id=42", shadow.getResultIntent().getStringExtra("result"));
        assertEquals("QR_CODE", shadow.getResultIntent().getStringExtra("scanType"));
    }

    @Test
    public void aPictureWithoutCodeIsTold() throws Exception {
        Bitmap blank = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        CaptureActivity activity = open(false);
        pick(activity, picture(blank));
        assertEquals(activity.getString(R.string.fin_applet_scan_image_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void cameraOnlyHidesThePictureButton() {
        CaptureActivity activity = open(true);
        assertEquals(View.GONE, activity.findViewById(R.id.selectImageIv).getVisibility());
    }

    @Test
    public void withoutTheSdkSetUpTheScreenCloses() {
        FinAppClient.INSTANCE.setFinAppConfig(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        // Only create() runs here: with a null config the screen is expected to be finishing
        // already at the end of onCreate.
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }
}
