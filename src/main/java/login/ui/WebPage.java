/*
 * A full-screen dialog that stacks a title bar, holding a close button and the title, over a
 * WebView that fills the remaining space and loads the given URL at once.
 */
package login.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A terms page of the login screen: a title bar (id 1118481, with the title text 3355443 and a
 * close button) over a WebView, shown full screen.
 */
public final class WebPage extends Dialog {
    public final View contentView;
    public final WebView webView;

    public WebPage(Context context, LoginUiConfig config, String title, String url) {
        // The no-title-bar theme leaves the custom bar as the dialog's only header.
        super(context, android.R.style.Theme_NoTitleBar);
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setId(1118481);
        TextView closeButton = new TextView(context);
        closeButton.setText("\u8fd4\u56de");
        closeButton.setOnClickListener(new ReloadClickListener(this, 0));
        TextView titleView = new TextView(context);
        titleView.setId(3355443);
        titleView.setText(title);
        titleBar.addView(closeButton);
        titleBar.addView(titleView);
        this.webView = new WebView(context);
        this.webView.setWebViewClient(new PageLoadClient(this, config));
        page.addView(titleBar);
        // MATCH_PARENT in a vertical layout, added after the bar, gives the WebView the height
        // left below it.
        page.addView(this.webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The root layout and the WebView stay reachable through public fields after construction.
        this.contentView = page;
        setContentView(page);
        // Loading starts in the constructor, so the page is already loading before the dialog is
        // shown.
        this.webView.loadUrl(url);
    }

    public void close() {
        dismiss();
    }
}
