package face.loading;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dtf.face.api.IDTLoadingFragment;

/**
 * The permission-refused box: Settings opens the app's settings page and checks again when the
 * screen is back in focus; Refuse ends the flow with the refusal's code.
 */
public final class PermissionDeniedCallback implements IDTLoadingFragment.IMessageBoxCB {
    public final FaceLoadingActivity activity;
    public final String code;

    public PermissionDeniedCallback(FaceLoadingActivity activity, String code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onOK() {
        activity.retryOnFocus = true;
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    @Override
    public void onCancel() {
        activity.finishWithError(code);
    }
}
