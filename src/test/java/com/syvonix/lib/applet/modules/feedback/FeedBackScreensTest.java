/*
 * Starts feedback result and hint screens directly, with an optional QUESTION_TYPE extra, and
 * checks the strings they show. A complaint gets the complaint title and texts. No type gets the
 * generic submitted title and a back button that closes the screen. The combine hint screen shows
 * its own title.
 */
package com.syvonix.lib.applet.modules.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.page.view.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feedback flow's screens, started by the intents the SDK builds for them. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackScreensTest {

    private static <T extends Activity> T start(Class<T> type, String questionType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // A null type leaves the extra out entirely, which is the case where a screen falls back
        // to its default texts.
        if (questionType != null) intent.putExtra("QUESTION_TYPE", questionType);
        // setup() runs the screen to resumed, so the navigation bar and text views are filled
        // before they are read.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        // The cast means the id must name a TextView; any other view type fails with
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void successScreenThanksForAComplaint() {
        Activity activity = start(FeedBackSubmitSuccessActivity.class, "complaint");
        NavigationBar bar = activity.findViewById(R.id.navigationBar);
        // A complaint changes the navigation bar title as well, not only the body texts.
        assertEquals(activity.getString(R.string.fin_applet_more_menu_feedback_and_complaint), bar.getTitleView().getText().toString());
        assertEquals(activity.getString(R.string.fin_applet_fdbk_report_complaint_successful), text(activity, R.id.tv_submit_success_title));
        assertEquals(activity.getString(R.string.fin_applet_fdbk_report_complaint_successful_detail), text(activity, R.id.tv_submit_success_desc));
    }

    @Test
    public void successScreenOfOtherFeedbackAndBackButton() {
        Activity activity = start(FeedBackSubmitSuccessActivity.class, null);
        assertEquals(activity.getString(R.string.fin_applet_fdbk_report_has_been_submitted), text(activity, R.id.tv_submit_success_title));
        NavigationBar bar = activity.findViewById(R.id.navigationBar);
        // The bar's left button is the back action; the screen finishing after the click shows
        // that it closes.
        bar.getLeftButton().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void combineHintScreenShowsItsTitle() {
        Activity activity = start(FeedBackCombineHintActivity.class, null);
        NavigationBar bar = activity.findViewById(R.id.navigationBar);
        assertEquals(activity.getString(R.string.fin_applet_fdbk_report_combine_hint_title), bar.getTitleView().getText().toString());
    }
}
