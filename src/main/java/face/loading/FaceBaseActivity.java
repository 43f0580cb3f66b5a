package face.loading;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

import app.bridge.platform.FaceSdkManager;

/**
 * The face flow's screens: the environment set up on creation when it is not yet, and the
 * permission check (camera, and the microphone for the voice ("wish") flow) whose refusals go to
 * onPermissionsDenied.
 */
public abstract class FaceBaseActivity extends Activity {
    public static String languageTag = "";
    public boolean isLoadingPage;

    /** The intent's extras as fragment arguments. */
    public static Bundle buildArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent != null && intent.getExtras() != null) {
            arguments.putAll(intent.getExtras());
        }
        return arguments;
    }

    public abstract boolean isSdkInitialized();

    public abstract boolean needsEnvInit();

    public abstract void onPermissionsDenied(ArrayList list);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (needsEnvInit()) {
            FaceSdkManager.getInstance().initEnv(this);
        }
    }

    public ArrayList<String> getMissingPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        ArrayList<String> wanted = new ArrayList<>();
        wanted.add("android.permission.CAMERA");
        if (isSdkInitialized()) {
            wanted.add("android.permission.RECORD_AUDIO");
        }
        for (String permission : wanted) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /** True when every permission is held; otherwise asks for the missing ones and returns false. */
    public boolean checkPermissions() {
        ArrayList<String> missing = getMissingPermissions();
        if (missing.isEmpty()) {
            return true;
        }
        requestPermissions(missing.toArray(new String[0]), 1);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        onPermissionsDenied(denied);
    }
}
