// Stands in for the face-verification SDK's guide-page WebView (outside code that no registry
// serves): a WebView that keeps the handler the guide page reports to.
package com.dtf.face.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ToygerWebView extends WebView {
    public Handler handler;

    public ToygerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
