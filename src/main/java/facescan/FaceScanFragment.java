/*
 * Holds the scan's visible state in public fields that the scan's messages update: the camera
 * size, whether the camera started, whether the colour light runs, the last exception text and
 * whether the scan ended. Its views are a tips line above a view that fills the rest of the screen
 * and shows the colour light's current colour. Until onCreateView runs, both views are null, and
 * tip and colour updates are dropped.
 */
package facescan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dtf.face.api.IDTFragmentCallBack;

import app.faceverify.CountdownTimer;

/**
 * The face scan screen: camera preview size, tips, the colour-light (photinus) view and the scan's
 * end, driven by the scan's messages (UiMessageHandler's face role).
 */
public class FaceScanFragment extends Fragment {
    public IDTFragmentCallBack mBizFragment;
    public CountdownTimer mCountDown;
    public View mPhotinusView;
    public TextView mTipsView;
    public int currentShowAction;
    public int cameraWidth;
    public int cameraHeight;
    public boolean cameraStarted;
    public boolean scanFinished;
    public boolean photinusRunning;
    public String exceptionMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        mTipsView = new TextView(inflater.getContext());
        mPhotinusView = new View(inflater.getContext());
        root.addView(mTipsView);
        root.addView(mPhotinusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    public void onCameraSizeChanged(int width, int height) {
        cameraWidth = width;
        cameraHeight = height;
    }

    /**
     * Static, taking the fragment: marks the camera as started and, when a business fragment is
     * set, tells it that its preview began, passing 0.
     */
    public static void onCameraStarted(FaceScanFragment fragment) {
        fragment.cameraStarted = true;
        if (fragment.mBizFragment != null) {
            fragment.mBizFragment.onCameraPreviewBegin(0);
        }
    }

    public static void showExceptionDialog(FaceScanFragment fragment, String message) {
        // The message stays in exceptionMessage after the tip changes; retryFaceScan clears it.
        fragment.exceptionMessage = message;
        fragment.showTip(message);
    }

    /** Shows the tip for a face state; the bundle may carry the text under "tip". */
    public void showFaceTips(int state, int quality, Bundle data) {
        // With no "tip" in the bundle, the state number itself is shown: state 3 shows "3".
        String tip = data != null ? data.getString("tip") : null;
        showTip(tip != null ? tip : String.valueOf(state));
    }

    /**
     * Undoes onScanFinished and any exception and blanks the tip, so the next scan starts from an
     * empty tip.
     */
    public void retryFaceScan() {
        scanFinished = false;
        exceptionMessage = null;
        showTip("");
    }

    public void startPhotinus() {
        photinusRunning = true;
    }

    public void onChangePhotinusColor(int color) {
        if (mPhotinusView != null) {
            mPhotinusView.setBackgroundColor(color);
        }
    }

    /** Ends the colour-light run before the scan's result is read. */
    public void generateFaceDetectInfos() {
        photinusRunning = false;
    }

    public void onScanFinished(boolean success, boolean verify) {
        scanFinished = true;
    }

    private void showTip(String text) {
        if (mTipsView != null) {
            mTipsView.setText(text);
        }
    }
}
