// Stands in for the face-verification SDK's ID-card guide screen (outside code that no registry
// serves): a plain activity over the program's UiMessageHandler. The photo taken on
// OcrTakePhotoActivity goes to the OCR service stand-in, which answers from what it is sent: a
// picture that decodes is read as the card of the person under verification (FaceSdkManager's
// certName and certNo), anything else is a failed read.
package com.dtf.face.ocr.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dtf.face.network.model.OCRInfo;
import com.dtf.face.ui.overlay.CommAlertOverlay;
import com.yhkj.ixy.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.platform.FaceSdkManager;
import app.ocr.callback.GuideExitListener;
import app.ocr.callback.UiMessageHandler;

public abstract class OcrGuideBaseActivity extends Activity {
    /** The code sent when the user leaves the flow. */
    public static final String EXIT_CODE = "Z1008";
    public OCRInfo Z;
    public byte[] a0;
    public byte[] b0;
    /** Failed reads still allowed before the exit alert. */
    public int c0 = 2;
    public Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtf_ocr_guide);
        handler = new Handler(Looper.getMainLooper(), new UiMessageHandler(0, this));
        o(true, v -> startActivityForResult(new Intent(this, OcrTakePhotoActivity.class)
                .putExtra("photo", getIntent().getByteArrayExtra("photo")), 1));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        b0 = data.getByteArrayExtra("photo");
        s(true);
        byte[] photo = b0;
        if (photo != null && BitmapFactory.decodeByteArray(photo, 0, photo.length) != null) {
            OCRInfo info = new OCRInfo();
            info.name = FaceSdkManager.getInstance().certName;
            info.num = FaceSdkManager.getInstance().certNo;
            Z = info;
            handler.sendEmptyMessage(1003);
        } else {
            handler.sendEmptyMessage(1004);
        }
    }

    @Override
    public void onBackPressed() {
        CommAlertOverlay overlay = findViewById(R.id.ocr_exit_alert_overlay);
        overlay.setButtonType(true);
        overlay.setTitleText(getString(R.string.dtf_message_box_title_exit_tip));
        overlay.setConfirmText(getString(R.string.dtf_message_box_btn_exit));
        overlay.setCancelText(getString(R.string.dtf_message_box_btn_cancel_tip));
        overlay.setCommAlertOverlayListener(new GuideExitListener(this));
        overlay.setVisibility(0);
    }

    /** Ends the waiting state before leaving. */
    public void u() {
        s(false);
    }

    /** Leaves the flow with the exit code. */
    public static void r(OcrGuideBaseActivity activity) {
        activity.handler.obtainMessage(1006, EXIT_CODE).sendToTarget();
    }

    /** Enables or disables the next button (network lost / back). */
    public void q(boolean enabled) {
        findViewById(R.id.ocr_comm_next_button).setEnabled(enabled);
    }

    /** Shows or hides the waiting view. */
    public void s(boolean show) {
        findViewById(R.id.ocr_loading).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** After a read, the next button confirms the read information. */
    public void n(boolean readDone) {
        if (!readDone) {
            return;
        }
        o(true, v -> {
            JSONObject result = new JSONObject();
            try {
                result.put("name", ((EditText) findViewById(R.id.ocr_identity_info_name)).getText().toString());
                result.put("num", ((EditText) findViewById(R.id.ocr_identity_info_idcard)).getText().toString());
            } catch (JSONException ignored) {
            }
            handler.obtainMessage(1005, result.toString()).sendToTarget();
        });
    }

    /** Shows the next button with the given action. */
    public void o(boolean show, View.OnClickListener listener) {
        View next = findViewById(R.id.ocr_comm_next_button);
        next.setVisibility(show ? View.VISIBLE : View.GONE);
        next.setOnClickListener(listener);
    }
}
