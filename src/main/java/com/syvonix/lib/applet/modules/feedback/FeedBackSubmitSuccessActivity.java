/*
 * Shows the confirmation after a feedback submission and chooses its texts by the QUESTION_TYPE
 * intent extra. onCreate sets the layout before initView, which sets the navigation title and
 * fills the title and description views.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.page.view.NavigationBar;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public final class FeedBackSubmitSuccessActivity extends FeedBackBaseActivity {

    private void initView() {
        // Only the two text views get null checks; the navigation bar is cast and used directly.
        NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
        TextView titleView = (TextView) findViewById(R.id.tv_submit_success_title);
        TextView descView = (TextView) findViewById(R.id.tv_submit_success_desc);
        navigationBar.setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint));
        // A missing extra is treated as an empty string, so only the exact value "complaint" (the
        // type ReportClickListener passes) selects the complaint texts. For example,
        // "dysfunction", "proSuggestion" or no extra all show the generic submitted texts.
        String questionType = getIntent().getStringExtra("QUESTION_TYPE");
        if ((questionType != null ? questionType : "").equals("complaint")) {
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(titleView, "tv_submit_success_title");
            titleView.setText(getString(R.string.fin_applet_fdbk_report_complaint_successful));
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(descView, "tv_submit_success_desc");
            descView.setText(getString(R.string.fin_applet_fdbk_report_complaint_successful_detail));
            // Returning here stops the generic texts below from overwriting the complaint texts.
            return;
        }
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(titleView, "tv_submit_success_title");
        titleView.setText(getString(R.string.fin_applet_fdbk_report_has_been_submitted));
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(descView, "tv_submit_success_desc");
        descView.setText(getString(R.string.fin_applet_fdbk_report_has_been_submitted_detail));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fin_applet_activity_feedback_submit_success);
        initView();
    }

    private HashMap viewCache;

    public void _$_clearFindViewByIdCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Builds the id-to-view cache on first use. Null results are stored but still trigger a fresh
     * findViewById on the next call.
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
