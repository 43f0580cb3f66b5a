// Stands in for the face-verification SDK's loading-screen contract (outside code that no registry serves).
package com.dtf.face.api;

import android.view.ViewGroup;

public interface IDTLoadingFragment {
    void setCloseCallBack(ICloseCallBack callBack);

    void showLoadingView();

    void hideLoadingView();

    void showAuthorizationView();

    void hideAuthorizationView();

    ViewGroup getAuthorizationViewContainer();

    boolean showMessageBox(String title, String message, String confirm, String cancel, String code, IMessageBoxCB callBack);

    void onUILoadSuccess();

    interface IMessageBoxCB {
        void onOK();

        void onCancel();
    }

    interface ICloseCallBack {
        void onClose();
    }
}
