package face.loading;

import com.dtf.face.api.IDTLoadingFragment;
import com.dtf.face.log.RecordService;

/** The leave box: OK ends the flow with Z1008 (the user left); Cancel stays. exitType is 1 for the close button, 2 for Back. */
public final class ExitDialogCallback implements IDTLoadingFragment.IMessageBoxCB {
    public final FaceLoadingActivity activity;
    public final int exitType;

    public ExitDialogCallback(FaceLoadingActivity activity, int exitType) {
        this.activity = activity;
        this.exitType = exitType;
    }

    @Override
    public void onOK() {
        RecordService.getInstance().recordEvent(2, "userBack", "type", String.valueOf(exitType));
        activity.finishWithError("Z1008");
    }

    @Override
    public void onCancel() {
    }
}
