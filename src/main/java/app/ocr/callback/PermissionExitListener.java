/*
 * Handles the buttons of the camera-permission alert that CameraPermissionChecker sets up: cancel
 * does nothing, while confirm reaches the activity through the checker and posts an empty message
 * with the activity's h0 code to its i0_3 handler.
 */
package app.ocr.callback;

import com.dtf.face.ocr.ui.OcrTakePhotoActivity;
import com.dtf.face.ui.overlay.CommAlertOverlay;

public final class PermissionExitListener implements CommAlertOverlay.CommAlertOverlayListener {
    public final CameraPermissionChecker checker;

    public PermissionExitListener(CameraPermissionChecker cameraPermissionChecker) {
        this.checker = cameraPermissionChecker;
    }

    @Override // com.dtf.face.ui.overlay.CommAlertOverlay.CommAlertOverlayListener
    public final void onCancel() {
    }

    @Override // com.dtf.face.ui.overlay.CommAlertOverlay.CommAlertOverlayListener
    public final void onConfirm() {
        OcrTakePhotoActivity ocrTakePhotoActivity = this.checker.activity;
        // The photo mode of UiMessageHandler finishes an OcrTakePhotoActivity when a message's
        // what equals that activity's h0.
        ocrTakePhotoActivity.i0_3.sendEmptyMessage(ocrTakePhotoActivity.h0);
    }
}
