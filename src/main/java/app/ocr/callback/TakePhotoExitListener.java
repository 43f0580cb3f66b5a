/*
 * Handles the buttons of a photo page's alert overlay: cancel does nothing, while confirm posts an
 * empty message with the activity's h0 code to its i0_3 handler, the same step
 * PermissionExitListener takes through its checker.
 */
package app.ocr.callback;

import com.dtf.face.ocr.ui.OcrTakePhotoActivity;
import com.dtf.face.ui.overlay.CommAlertOverlay;

public final class TakePhotoExitListener implements CommAlertOverlay.CommAlertOverlayListener {
    public final OcrTakePhotoActivity activity;

    public TakePhotoExitListener(OcrTakePhotoActivity ocrTakePhotoActivity) {
        this.activity = ocrTakePhotoActivity;
    }

    @Override // com.dtf.face.ui.overlay.CommAlertOverlay.CommAlertOverlayListener
    public final void onCancel() {
    }

    @Override // com.dtf.face.ui.overlay.CommAlertOverlay.CommAlertOverlayListener
    public final void onConfirm() {
        OcrTakePhotoActivity ocrTakePhotoActivity = this.activity;
        ocrTakePhotoActivity.i0_3.sendEmptyMessage(ocrTakePhotoActivity.h0);
    }
}
