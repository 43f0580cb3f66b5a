/*
 * Click handler for a WebPage: the type 0 branch and every other type run the same two steps,
 * stopping any load in the owner's web view and then closing the page.
 */
package login.ui;

import android.view.View;

public final class ReloadClickListener implements View.OnClickListener
{
    public final int type;
    public final WebPage owner;

    public ReloadClickListener(final WebPage owner, final int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void onClick(final View view) {
        switch (this.type) {
            case 0:
                // Loading is stopped before close() is called.
                this.owner.webView.stopLoading();
                this.owner.close();
                return;
            default:
                this.owner.webView.stopLoading();
                this.owner.close();
                return;
        }
    }
}
