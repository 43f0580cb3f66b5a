package ocrverify;

import android.view.View;

import com.dtf.face.ocr.ui.OcrGuideBaseActivity;
import com.dtf.face.ocr.ui.overlay.OcrIdentityErrorOverlay;
import com.yhkj.ixy.R;

/** The card-not-read overlay: retry hides it and lets the user take the photo again. */
public final class IdentityErrorListener implements OcrIdentityErrorOverlay.OcrIdentityErrorOverlayListener {
    public final OcrGuideBaseActivity activity;

    public IdentityErrorListener(OcrGuideBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRetry() {
        activity.findViewById(R.id.ocr_identity_error_overlay).setVisibility(View.GONE);
        activity.q(true);
    }
}
