// Stands in for the face-verification SDK's alert overlay (outside code that no registry serves):
// a plain view group with a title, a message and two buttons that report to its listener.
package com.dtf.face.ui.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommAlertOverlay extends LinearLayout {
    public final TextView title;
    public final TextView message;
    public final Button confirm;
    public final Button cancel;
    private CommAlertOverlayListener listener;

    public CommAlertOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new TextView(context);
        message = new TextView(context);
        confirm = new Button(context);
        cancel = new Button(context);
        addView(title);
        addView(message);
        addView(confirm);
        addView(cancel);
        confirm.setOnClickListener(v -> {
            setVisibility(GONE);
            if (listener != null) listener.onConfirm();
        });
        cancel.setOnClickListener(v -> {
            setVisibility(GONE);
            if (listener != null) listener.onCancel();
        });
    }

    public void setCommAlertOverlayListener(CommAlertOverlayListener listener) {
        this.listener = listener;
    }

    /** true shows both buttons, false the confirm button alone. */
    public void setButtonType(boolean twoButtons) {
        cancel.setVisibility(twoButtons ? VISIBLE : GONE);
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public void setTitleText(String text, boolean custom) {
        title.setText(text);
    }

    public void setMessageText(String text) {
        message.setText(text);
    }

    public void setMessageText(String text, boolean custom) {
        message.setText(text);
    }

    public void setConfirmText(String text) {
        confirm.setText(text);
    }

    public void setConfirmText(String text, boolean custom) {
        confirm.setText(text);
    }

    public void setCancelText(String text) {
        cancel.setText(text);
    }

    public void setTitleColor(int color) {
        title.setTextColor(color);
    }

    public void setMsgColor(int color) {
        message.setTextColor(color);
    }

    public void setConfirmColor(int color) {
        confirm.setTextColor(color);
    }

    public void setCancelColor(int color) {
        cancel.setTextColor(color);
    }

    public void setBackgroundShadowAlpha(float alpha) {
        setBackgroundColor(((int) (alpha * 255) << 24));
    }

    public interface CommAlertOverlayListener {
        void onCancel();

        void onConfirm();
    }
}
