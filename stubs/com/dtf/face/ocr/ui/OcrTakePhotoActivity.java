// Stands in for the face-verification SDK's ID-card photo screen (outside code that no registry
// serves): a plain activity over the program's handler and alert listeners. Its take button hands
// the image it is given in the "photo" extra (the camera frame) back to the guide screen.
package com.dtf.face.ocr.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dtf.face.ui.overlay.CommAlertOverlay;
import com.yhkj.ixy.R;

import app.ocr.callback.CameraPermissionChecker;
import app.ocr.callback.TakePhotoExitListener;
import app.ocr.callback.UiMessageHandler;

public class OcrTakePhotoActivity extends Activity {
    /** The message code that ends this screen. */
    public final int h0 = 1;
    public Handler i0_3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtf_ocr_take_photo);
        i0_3 = new Handler(Looper.getMainLooper(), new UiMessageHandler(1, this));
        findViewById(R.id.ocr_take_photo_button).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("photo", getIntent().getByteArrayExtra("photo")));
            finish();
        });
        i0_3.post(new CameraPermissionChecker(this));
    }

    @Override
    public void onBackPressed() {
        CommAlertOverlay overlay = findViewById(R.id.ocr_exit_alert_overlay);
        overlay.setButtonType(true);
        overlay.setTitleText(getString(R.string.dtf_message_box_title_exit_tip));
        overlay.setConfirmText(getString(R.string.dtf_message_box_btn_exit));
        overlay.setCancelText(getString(R.string.dtf_message_box_btn_cancel_tip));
        overlay.setCommAlertOverlayListener(new TakePhotoExitListener(this));
        overlay.setVisibility(0);
    }
}
