package ocrverify;

import android.view.View;

import com.dtf.face.ocr.ui.OcrGuideBaseActivity;

/** The confirm button after a read: sends the read result (message 1006) to end the flow. */
public final class ResultSendListener implements View.OnClickListener {
    public final OcrGuideBaseActivity activity;
    public final String result;

    public ResultSendListener(OcrGuideBaseActivity activity, String result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void onClick(View v) {
        activity.handler.obtainMessage(1006, result).sendToTarget();
    }
}
