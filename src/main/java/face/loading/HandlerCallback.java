package face.loading;

import android.os.Handler;
import android.os.Message;

import com.dtf.face.api.IDTLoadingFragment;
import com.dtf.toyger.base.face.ToygerFaceService;

import app.bridge.platform.FaceSdkManager;
import app.bridge.platform.FaceSessionState;

/**
 * The loading screen's steps: 903 an error (its dialog, or the error sent back at once), 916 the
 * models ready (the guide or the permission check next), 909 permissions held (the scan runs and
 * its result goes back to the caller).
 */
public final class HandlerCallback implements Handler.Callback {
    public final FaceLoadingActivity activity;

    public HandlerCallback(FaceLoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 903: {
                final String code = (String) msg.obj;
                boolean shown = activity.showErrorDialog(code, new IDTLoadingFragment.IMessageBoxCB() {
                    @Override
                    public void onOK() {
                        activity.finishWithError(code);
                    }

                    @Override
                    public void onCancel() {
                        activity.finishWithError(code);
                    }
                });
                if (!shown) {
                    activity.finishWithError(code);
                }
                return true;
            }
            case 916:
                activity.initToygerUi();
                return true;
            case 909: {
                FaceSdkManager manager = FaceSdkManager.getInstance();
                ToygerFaceService service = new ToygerFaceService();
                FaceSessionState.instance.toygerFaceService = service;
                String result = service.scan(manager.zimId);
                activity.finish();
                manager.sendResponse(result, manager.zimId);
                return true;
            }
            default:
                return false;
        }
    }
}
