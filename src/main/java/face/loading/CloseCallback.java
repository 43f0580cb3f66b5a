package face.loading;

import com.dtf.face.api.IDTLoadingFragment;

/** The loading screen's close button asks before leaving, as Back does. */
public final class CloseCallback implements IDTLoadingFragment.ICloseCallBack {
    public final FaceLoadingActivity activity;

    public CloseCallback(FaceLoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClose() {
        activity.showExitDialog(1);
    }
}
