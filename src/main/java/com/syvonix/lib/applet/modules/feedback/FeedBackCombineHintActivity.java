/*
 * Shows a hint screen whose only runtime setup is the navigation bar title; everything else comes
 * from the inflated layout.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.os.Bundle;
import android.view.View;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.page.view.NavigationBar;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FeedBackCombineHintActivity extends FeedBackBaseActivity {
    /**
     * Assigned only in initView, so it holds no bar until onCreate has run.
     */
    @NotNull
    public NavigationBar navigationBar;

    private void initView() {
        View findViewById = findViewById(R.id.navigationBar);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.navigationBar)");
        NavigationBar bar = (NavigationBar) findViewById;
        this.navigationBar = bar;
        bar.setTitle(getString(R.string.fin_applet_fdbk_report_combine_hint_title));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initView, or findViewById yields null and the null check
        // throws.
        setContentView(R.layout.fin_applet_activity_feedback_combine_hint);
        initView();
    }

    private HashMap viewCache;

    public void _$_clearFindViewByIdCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * The int id is autoboxed as the map key. A stored null counts as a miss, so that id is looked
     * up again on the next call.
     */
    public View _$_findCachedViewById(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(i);
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(i);
        viewCache.put(i, findViewById);
        return findViewById;
    }
}
