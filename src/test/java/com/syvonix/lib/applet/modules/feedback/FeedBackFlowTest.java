/*
 * Walks the feedback flow from end to end. The first test opens a page in a bare FragmentActivity
 * host, taps the more menu's feedback item, and follows each started intent into the category
 * screen and a type list, checking the QUESTION_TYPE each category passes on. The second test
 * starts a local StoreServer, points an applet at it through FinAppHomeActivity, and submits from
 * FeedBackSubmitActivity. Short text is refused with a toast and sends no request; longer text
 * posts to runtime/feedback and opens the success screen.
 */
package com.syvonix.lib.applet.modules.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.page.HostWebView;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.storeserver.StoreServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Feedback from the capsule's "more" menu: the categories, their lists, and a submission to the store. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackFlowTest {

    /**
     * Set only by the store test. tearDown stops it when present so the server does not outlive
     * the test.
     */
    private StoreServer server;

    @Before
    public void setUp() {
        // Binds the SDK's AIDL service before any host or activity is built.
        ApiTestSupport.bindAidlService();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private static Intent next(Activity activity) {
        // Idling first lets posted click handlers run. The read returns null when nothing new has
        // started, which the submit test's polling loop relies on.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the screen to resumed, so its views and listeners exist before
        // findViewById is called.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void theMoreMenusFeedbackItemOpensTheCategoriesAndEachItsNextScreen() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        Host host = ApiTestSupport.host(activity, "fb-app");
        // The framework version is set before the page opens. The container layout is inflated
        // into the host by hand because the bare FragmentActivity has no content of its own.
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
        activity.getLayoutInflater().inflate(R.layout.fin_applet_layout_container, host.getContainerLayout());
        ApiTestSupport.openPage(activity, host, "{\"pages\":[\"pages/a/index\"]}", "pages/a/index");

        ((HostWebView) host.getPageManager().getCurrentPage()).showMoreMenu();
        // The more menu is built into the host's root layout, so the feedback item is looked up
        // there rather than in the activity content.
        View item = host.getRootLayout().findViewById(R.id.fin_applet_more_menu_feedback);
        assertEquals(View.VISIBLE, ((View) item.getParent().getParent()).getVisibility());
        item.performClick();
        Intent entry = next(activity);
        assertEquals(FeedBackAppletActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("fb-app", entry.getStringExtra("EXTRA_APP_ID"));

        // Starting the screen from the captured intent gives it exactly the extras the menu item
        // set.
        FeedBackAppletActivity categories = start(FeedBackAppletActivity.class, entry);
        categories.findViewById(R.id.ll_function_error).performClick();
        // Each category click is read back with next before the following click, so each captured
        // intent belongs to its own click.
        Intent dysfunction = next(categories);
        assertEquals(FeedBackTypeListActivity.class.getName(), dysfunction.getComponent().getClassName());
        assertEquals("dysfunction", dysfunction.getStringExtra("QUESTION_TYPE"));

        categories.findViewById(R.id.ll_report).performClick();
        assertEquals("complaint", next(categories).getStringExtra("QUESTION_TYPE"));
        // suggestions have no list: straight to the submit screen, with no sub type
        categories.findViewById(R.id.ll_suggestion).performClick();
        Intent suggestion = next(categories);
        assertEquals(FeedBackSubmitActivity.class.getName(), suggestion.getComponent().getClassName());
        assertEquals("proSuggestion", suggestion.getStringExtra("QUESTION_TYPE"));
        assertEquals("", suggestion.getStringExtra("QUESTION_SUB_TYPE_KEY"));

        FeedBackTypeListActivity list = start(FeedBackTypeListActivity.class, dysfunction);
        NavigationBar bar = list.findViewById(R.id.navigationBar);
        assertEquals(list.getString(R.string.fin_applet_fdbk_abnormal_function), bar.getTitleView().getText().toString());
        RecyclerView types = list.findViewById(R.id.rv_question_types);
        // The dysfunction list holds eight sub types, so this count changes if that list's entries
        // change.
        assertEquals(8, types.getAdapter().getItemCount());
    }

    @Test
    public void aMalfunctionReportIsRefusedWhenShortAndElseSentToTheStore() throws Exception {
        File folder = Files.createTempDirectory("store").toFile();
        // The store's key file goes into a fresh temporary folder handed to the server. Port 0
        // lets the server take any free port.
        Files.write(new File(folder, "sdk-keys.properties").toPath(), "test-key=test-secret\n".getBytes(StandardCharsets.UTF_8));
        server = new StoreServer(0, folder);
        server.start();
        // useStore returns a store config addressed to this server. The applet info carries that
        // config, so the submit request reaches this server.
        FinStoreConfig store = ApiTestSupport.useStore(server);
        FinAppInfo info = new FinAppInfo();
        info.setAppId("fb-store-app");
        info.setAppTitle("Store applet");
        info.setAppVersion("1.2.0");
        info.setFrameworkVersion("1.0.0");
        info.setFinStoreConfig(store);
        // Starting the home activity (create, then start) with this info loads the applet the
        // submit screen names by EXTRA_APP_ID. The looper is idled so that work has run first.
        Robolectric.buildActivity(FinAppHomeActivity.class, ApiTestSupport.homeIntent(info)).create().start();
        shadowOf(Looper.getMainLooper()).idle();

        FeedBackSubmitActivity submit = start(FeedBackSubmitActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedBackSubmitActivity.class)
                        .putExtra("EXTRA_APP_ID", "fb-store-app").putExtra("QUESTION_TYPE", "dysfunction")
                        .putExtra("QUESTION_SUB_TYPE_KEY", "CRASH"));
        EditText content = submit.findViewById(R.id.et_content);
        content.setText("too short");
        submit.findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast uses a custom view, so its text is read from the toast_text view rather than
        // through getTextOfLatestToast.
        assertEquals(submit.getString(R.string.fin_applet_fdbk_report_description_not_less_than_10_words),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        // server.requests records what reached the store. No feedback path there shows the short
        // report was stopped before anything was sent.
        assertFalse(server.requests.toString().contains("feedback"));

        content.setText("The page stays white after a tap");
        // Runs any delayed work the first tap posted, up to 600 ms ahead on the looper clock,
        // before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        submit.findViewById(R.id.btnSubmit).performClick();
        // The upload goes to a real local server, so the loop polls for up to 10 s. Each pass
        // sleeps 20 ms and idles the looper through next, until the success screen's intent
        // appears.
        long deadline = System.currentTimeMillis() + 10_000;
        Intent done = null;
        while (done == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            done = next(submit);
        }
        assertNotNull("the success screen opens", done);
        assertEquals(FeedBackSubmitSuccessActivity.class.getName(), done.getComponent().getClassName());
        // lastBodies holds the last JSON body for each request path. The fields checked are the
        // extras given to the submit screen plus the typed text.
        JsonObject sent = server.lastBodies.get("runtime/feedback");
        assertEquals("dysfunction", sent.get("type").getAsString());
        assertEquals("CRASH", sent.get("subType").getAsString());
        assertEquals("The page stays white after a tap", sent.get("desc").getAsString());
        assertEquals("fb-store-app", sent.get("appId").getAsString());
    }
}
