/*
 * Keeps one GenLoginAuthActivity in a final field so it can be stored and passed around as a
 * single object.
 */
package login.ui;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

public final class ActivityHolder
{
    public final GenLoginAuthActivity activity;

    public ActivityHolder(final GenLoginAuthActivity activity) {
        this.activity = activity;
    }
}
