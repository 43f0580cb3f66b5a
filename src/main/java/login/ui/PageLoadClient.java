/*
 * WebViewClient for a WebPage that, when the config's detectsFailure flag is set, shows each
 * finished page's title in a text view inside the owner's content view.
 */
package login.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public final class PageLoadClient extends WebViewClient
{
    public final WebPage owner;
    public final LoginUiConfig config;

    public PageLoadClient(final WebPage owner, final LoginUiConfig config) {
        this.owner = owner;
        this.config = config;
    }

    @Override
    public void onPageFinished(final WebView webView, final String url) {
        super.onPageFinished(webView, url);
        // The second id is searched only inside the view found by the first, and the title comes
        // from the owner's webView field, not from the callback argument.
        if (this.config.detectsFailure) {
            ((TextView)this.owner.contentView.findViewById(1118481).findViewById(3355443)).setText(this.owner.webView.getTitle());
        }
    }
}
