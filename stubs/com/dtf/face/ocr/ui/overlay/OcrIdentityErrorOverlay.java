// Stands in for the face-verification SDK's "card not read" overlay (outside code that no registry
// serves): a view whose retry button reports to its listener.
package com.dtf.face.ocr.ui.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

public class OcrIdentityErrorOverlay extends LinearLayout {
    public final Button retry;
    private OcrIdentityErrorOverlayListener listener;

    public OcrIdentityErrorOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        retry = new Button(context);
        retry.setText("Retry");
        addView(retry);
        retry.setOnClickListener(v -> {
            if (listener != null) listener.onRetry();
        });
    }

    public void setOcrIdentityErrorOverlayListener(OcrIdentityErrorOverlayListener listener) {
        this.listener = listener;
    }

    public interface OcrIdentityErrorOverlayListener {
        void onRetry();
    }
}
