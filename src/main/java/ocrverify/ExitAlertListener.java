package ocrverify;

import com.dtf.face.ocr.ui.OcrGuideBaseActivity;
import com.dtf.face.ui.overlay.CommAlertOverlay;

/** The too-many-tries alert: its one button leaves the flow as the guide's exit does. */
public final class ExitAlertListener implements CommAlertOverlay.CommAlertOverlayListener {
    public final OcrGuideBaseActivity activity;

    public ExitAlertListener(OcrGuideBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm() {
        activity.u();
        OcrGuideBaseActivity.r(activity);
    }
}
