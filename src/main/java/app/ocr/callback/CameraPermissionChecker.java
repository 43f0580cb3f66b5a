/*
 * When run, checks whether the photo-taking activity holds the camera permission and, if it does
 * not, turns the activity's exit alert overlay into a permission-failure notice with a localized
 * title, message and exit button. Confirming that notice goes to a PermissionExitListener, which
 * reaches the activity again through this checker's activity field.
 */
package app.ocr.callback;

import android.view.View;

import app.faceverify.LocalizedStrings;

import com.dtf.face.ocr.ui.OcrTakePhotoActivity;
import com.dtf.face.ui.overlay.CommAlertOverlay;
import com.yhkj.ixy.R;

public final class CameraPermissionChecker implements Runnable {
    public final OcrTakePhotoActivity activity;

    public CameraPermissionChecker(OcrTakePhotoActivity ocrTakePhotoActivity) {
        this.activity = ocrTakePhotoActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        OcrTakePhotoActivity ocrTakePhotoActivity = this.activity;
        // A result of 0 is PackageManager.PERMISSION_GRANTED, so the alert appears only when the
        // camera permission is missing; when it is granted, run does nothing.
        if (ocrTakePhotoActivity.checkSelfPermission("android.permission.CAMERA") != 0) {
            CommAlertOverlay commAlertOverlay = (CommAlertOverlay) ocrTakePhotoActivity.findViewById(R.id.ocr_exit_alert_overlay);
            commAlertOverlay.setButtonType(false);
            commAlertOverlay.setTitleText(LocalizedStrings.getString(ocrTakePhotoActivity, "cameraPermFailedTitle", R.string.dtf_face_message_box_title_failed));
            commAlertOverlay.setMessageText(LocalizedStrings.getString(ocrTakePhotoActivity, "cameraPermFailedMsg", R.string.dtf_wish_message_box_message_permission_not_granted));
            commAlertOverlay.setConfirmText(LocalizedStrings.getString(ocrTakePhotoActivity, "msgBoxExit", R.string.dtf_message_box_btn_exit));
            commAlertOverlay.setVisibility(View.VISIBLE);
            commAlertOverlay.setCommAlertOverlayListener(new PermissionExitListener(this));
        }
    }
}
