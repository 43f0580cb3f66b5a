/*
 * Shows the three feedback choices for an applet and sends each one to the feedback screen with
 * its own type string. onCreate inflates the layout, then initView sets the navigation title and
 * wires the three rows. The app id is read once from the launching intent and shared by the three
 * listeners. They pass "dysfunction", "proSuggestion" or "complaint" to IntentsKt and each blocks
 * repeat taps on its row for 500 ms.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.main.IntentsKt;
import com.syvonix.lib.applet.modules.ext.StringUtilsKt;
import com.syvonix.lib.applet.page.view.NavigationBar;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public final class FeedBackAppletActivity extends FeedBackBaseActivity {

    private NavigationBar navigationBar;
    private View functionErrorView;
    private View suggestionView;
    private View reportView;

    private void initView() {
        View navigationView = findViewById(R.id.navigationBar);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(navigationView, "findViewById(R.id.navigationBar)");
        navigationBar = (NavigationBar) navigationView;
        navigationBar.setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint));
        View functionError = findViewById(R.id.ll_function_error);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(functionError, "findViewById(R.id.ll_function_error)");
        functionErrorView = functionError;
        View suggestion = findViewById(R.id.ll_suggestion);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(suggestion, "findViewById(R.id.ll_suggestion)");
        suggestionView = suggestion;
        View report = findViewById(R.id.ll_report);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(report, "findViewById(R.id.ll_report)");
        reportView = report;
        Intent intent = getIntent();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(intent, "intent");
        // The intent's app id goes through StringUtilsKt.orEmpty once and the resulting string is
        // handed to all three listeners, so they all open feedback for the same app.
        String appId = StringUtilsKt.orEmpty(IntentsKt.getAppId(intent));
        functionErrorView.setOnClickListener(new FunctionErrorClickListener(functionErrorView, 500, this, appId));
        suggestionView.setOnClickListener(new SuggestionClickListener(suggestionView, 500, this, appId));
        reportView.setOnClickListener(new ReportClickListener(reportView, 500, this, appId));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because otherwise its findViewById calls return
        // null and the Kotlin null checks throw.
        setContentView(R.layout.fin_applet_activity_feedback_applet);
        initView();
    }

    private HashMap _$_findViewCache;

    public void _$_clearFindViewByIdCache() {
        HashMap hashMap = this._$_findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Creates the id-to-view map on first use and returns a cached view when present. A null
     * lookup result is stored too but reads as a miss, so findViewById runs again for that id.
     */
    public View _$_findCachedViewById(int i) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(i);
        this._$_findViewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }
}
