// Stands in for the face-verification SDK's loading fragment (outside code that no registry
// serves): a plain view with a loading text, the guide page's container, a close button and a
// message box (the alert overlay) whose buttons report to the box's callback.
package com.dtf.face.ui.toyger;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dtf.face.api.IDTLoadingFragment;
import com.dtf.face.ui.overlay.CommAlertOverlay;

public class FaceLoadingFragment extends Fragment implements IDTLoadingFragment {
    public TextView loadingView;
    public FrameLayout authContainer;
    public Button closeButton;
    public CommAlertOverlay messageBox;
    public boolean loadingShown;
    public boolean authShown;
    private ICloseCallBack closeCallBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        closeButton = new Button(inflater.getContext());
        closeButton.setText("X");
        closeButton.setOnClickListener(v -> {
            if (closeCallBack != null) closeCallBack.onClose();
        });
        loadingView = new TextView(inflater.getContext());
        loadingView.setText("Loading");
        authContainer = new FrameLayout(inflater.getContext());
        messageBox = new CommAlertOverlay(inflater.getContext(), null);
        messageBox.setVisibility(View.GONE);
        root.addView(closeButton);
        root.addView(loadingView);
        root.addView(authContainer);
        root.addView(messageBox);
        apply();
        return root;
    }

    private void apply() {
        if (loadingView != null) {
            loadingView.setVisibility(loadingShown ? View.VISIBLE : View.GONE);
            authContainer.setVisibility(authShown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setCloseCallBack(ICloseCallBack callBack) {
        closeCallBack = callBack;
    }

    @Override
    public void showLoadingView() {
        loadingShown = true;
        apply();
    }

    @Override
    public void hideLoadingView() {
        loadingShown = false;
        apply();
    }

    @Override
    public void showAuthorizationView() {
        authShown = true;
        apply();
    }

    @Override
    public void hideAuthorizationView() {
        authShown = false;
        apply();
    }

    @Override
    public ViewGroup getAuthorizationViewContainer() {
        return authContainer;
    }

    @Override
    public boolean showMessageBox(String title, String message, String confirm, String cancel, String code, IMessageBoxCB callBack) {
        if (messageBox == null) {
            return false;
        }
        messageBox.setTitleText(title);
        messageBox.setMessageText(message);
        messageBox.setConfirmText(confirm);
        messageBox.setButtonType(cancel != null);
        if (cancel != null) {
            messageBox.setCancelText(cancel);
        }
        messageBox.setCommAlertOverlayListener(new CommAlertOverlay.CommAlertOverlayListener() {
            @Override
            public void onCancel() {
                if (callBack != null) callBack.onCancel();
            }

            @Override
            public void onConfirm() {
                if (callBack != null) callBack.onOK();
            }
        });
        messageBox.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onUILoadSuccess() {
        loadingShown = true;
        apply();
    }
}
