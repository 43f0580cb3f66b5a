/*
 * Drives the OCR guide and photo activities under Robolectric with native graphics, so real PNG
 * bytes can be encoded and decoded. DTFOcrFacade.ocrListener is static and set before each test;
 * it records OCR name/number pairs, the front photo bytes and each result string sent back.
 * takePhoto clicks Next, checks that the photo activity was started, hands a photo back as its
 * result and idles the main looper. The guide's read shows the name and number held by the
 * FaceSdkManager instance.
 */
package app.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.bridge.platform.FaceSdkManager;

import com.dtf.face.api.IDTUIListener;
import com.dtf.face.ocr.ui.OcrGuideFrontActivity;
import com.dtf.face.ocr.ui.OcrTakePhotoActivity;
import com.dtf.face.ocr.verify.DTFOcrFacade;
import com.dtf.face.ui.overlay.CommAlertOverlay;
import com.dtf.face.verify.IOcrResultCallback;
import com.yhkj.ixy.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrFlowTest {
    /**
     * Result strings the guide sends back through the listener, in order.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * One "name/num" entry each time the listener gets OCR info.
     */
    private final List<String> ocrInfo = new ArrayList<>();
    private byte[] front;

    @Before
    public void setUp() {
        FaceSdkManager.getInstance().certName = "Li Lei";
        FaceSdkManager.getInstance().certNo = "110101199001011234";
        // The successful flow sets this static to null on exit, so it is set again before every
        // test.
        DTFOcrFacade.ocrListener = new IOcrResultCallback() {
            public void updateOcrInfo(String name, String num) { ocrInfo.add(name + "/" + num); }
            public boolean needUseOss() { return false; }
            public void updateFrontBitmap(byte[] data) { front = data; }
            public void updateBackBitmap(byte[] data) { }
            public IDTUIListener getUiCustomListener() { return null; }
            public void sendResAndExit(String result) { sent.add(result); }
            public Class getFaceVerifyClazz() { return null; }
        };
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4x4 bitmap compressed to PNG gives bytes that decode as an image, unlike the short raw
        // arrays the unreadable-card test uses.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Next on the guide opens the photo screen; the photo it returns is what the guide reads. */
    private OcrGuideFrontActivity takePhoto(ActivityController<OcrGuideFrontActivity> controller, byte[] photo) {
        OcrGuideFrontActivity guide = controller.get();
        guide.findViewById(R.id.ocr_comm_next_button).performClick();
        // The intent returned here is removed from the started list, so repeated takePhoto calls
        // each see the intent their own click started.
        Intent started = shadowOf(guide).getNextStartedActivity();
        assertEquals(OcrTakePhotoActivity.class.getName(), started.getComponent().getClassName());
        // The photo goes in the "photo" extra with RESULT_OK, as the photo screen's own result
        // would carry it.
        shadowOf(guide).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("photo", photo));
        // Idling runs any messages the result posted, so the views read afterwards show its
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
        return guide;
    }

    @Test
    public void aReadCardIsShownConfirmedAndSentBack() throws Exception {
        byte[] photo = png();
        OcrGuideFrontActivity guide = takePhoto(Robolectric.buildActivity(OcrGuideFrontActivity.class).setup(), photo);

        assertEquals(View.VISIBLE, guide.findViewById(R.id.ocr_idcard_infos_page).getVisibility());
        assertEquals("Li Lei", ((EditText) guide.findViewById(R.id.ocr_identity_info_name)).getText().toString());
        assertEquals("[Li Lei/110101199001011234]", ocrInfo.toString());
        // assertEquals on arrays compares references, so the listener got the very array that was
        // passed in.
        assertEquals(photo, front);
        assertNull(guide.b0);

        ((EditText) guide.findViewById(R.id.ocr_identity_info_name)).setText("Li Lei2");
        guide.findViewById(R.id.ocr_comm_next_button).performClick(); // 1005: confirm button set
        shadowOf(Looper.getMainLooper()).idle();
        guide.findViewById(R.id.ocr_comm_next_button).performClick(); // 1006: result sent
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent.size());
        // The sent JSON carries the edited text, not the name first shown.
        assertEquals("Li Lei2", new JSONObject(sent.get(0)).getString("name"));
        assertTrue(guide.isFinishing());
        // Sending the result clears the static listener.
        assertNull(DTFOcrFacade.ocrListener);
    }

    @Test
    public void aReadWithoutOcrInfoHidesTheInfoPageAndReportsNoInfo() {
        OcrGuideFrontActivity guide = Robolectric.buildActivity(OcrGuideFrontActivity.class).setup().get();
        guide.Z = null;
        // Message 1003 is posted directly, with no photo taken first.
        guide.handler.sendEmptyMessage(1003);
        shadowOf(Looper.getMainLooper()).idle();
        // With no info the page becomes INVISIBLE rather than GONE, and the listener gets no OCR
        // info.
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.ocr_idcard_infos_page).getVisibility());
        assertTrue(ocrInfo.isEmpty());
    }

    @Test
    public void unreadableCardsShowTheErrorOverlayThenTheExitAlert() {
        ActivityController<OcrGuideFrontActivity> controller = Robolectric.buildActivity(OcrGuideFrontActivity.class).setup();
        // Three raw bytes are not an image, so the read fails and the error overlay is shown.
        OcrGuideFrontActivity guide = takePhoto(controller, new byte[] {1, 2, 3});
        assertEquals(View.VISIBLE, guide.findViewById(R.id.ocr_identity_error_overlay).getVisibility());
        assertEquals(1, guide.c0);

        // The same controller keeps the same guide; after its third failed photo the exit alert
        // shows the too-many-tries title.
        takePhoto(controller, new byte[] {4});
        takePhoto(controller, new byte[] {5});
        CommAlertOverlay exit = guide.findViewById(R.id.ocr_exit_alert_overlay);
        assertEquals(View.VISIBLE, exit.getVisibility());
        assertEquals(guide.getString(R.string.dtf_ocr_identity_too_many_try), exit.title.getText().toString());

        // Confirming sends EXIT_CODE as the only result and finishes the guide.
        exit.confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[" + OcrGuideFrontActivity.EXIT_CODE + "]", sent.toString());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void photoScreenWithoutCameraPermissionShowsTheAlertAndExits() {
        // With CAMERA denied on the application, the photo screen's permission check sees it as
        // not granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.CAMERA");
        OcrTakePhotoActivity photo = Robolectric.buildActivity(OcrTakePhotoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CommAlertOverlay alert = photo.findViewById(R.id.ocr_exit_alert_overlay);
        assertEquals(View.VISIBLE, alert.getVisibility());
        // The permission text is in the alert's message, not its title.
        assertEquals(photo.getString(R.string.dtf_wish_message_box_message_permission_not_granted), alert.message.getText().toString());

        alert.confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(photo.isFinishing());
    }

    @Test
    public void photoScreenBackAsksBeforeLeaving() {
        // With CAMERA granted the alert starts GONE, so its later visibility comes only from the
        // back press.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        OcrTakePhotoActivity photo = Robolectric.buildActivity(OcrTakePhotoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CommAlertOverlay alert = photo.findViewById(R.id.ocr_exit_alert_overlay);
        assertEquals(View.GONE, alert.getVisibility());

        // The first back press is cancelled and leaves the activity running; the second is
        // confirmed, and the finish shows once the looper is idled.
        photo.onBackPressed();
        alert.cancel.performClick();
        assertTrue(!photo.isFinishing());
        photo.onBackPressed();
        alert.confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(photo.isFinishing());
    }
}
