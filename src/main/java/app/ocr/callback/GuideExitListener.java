/*
 * Handles the buttons of a guide page's alert overlay: cancel does nothing, while confirm calls
 * u() on the held activity and then the static r() with that same activity, in that order.
 */
package app.ocr.callback;

import com.dtf.face.ocr.ui.OcrGuideBaseActivity;
import com.dtf.face.ui.overlay.CommAlertOverlay;

public final class GuideExitListener implements CommAlertOverlay.CommAlertOverlayListener {
    public final OcrGuideBaseActivity activity;

    public GuideExitListener(OcrGuideBaseActivity ocrGuideBaseActivity) {
        this.activity = ocrGuideBaseActivity;
    }

    @Override // com.dtf.face.ui.overlay.CommAlertOverlay.CommAlertOverlayListener
    public final void onCancel() {
    }

    @Override // com.dtf.face.ui.overlay.CommAlertOverlay.CommAlertOverlayListener
    public final void onConfirm() {
        OcrGuideBaseActivity ocrGuideBaseActivity = this.activity;
        ocrGuideBaseActivity.u();
        OcrGuideBaseActivity.r(ocrGuideBaseActivity);
    }
}
