/*
 * Tests how an applet's state manager moves through the launch states. Setup creates a
 * FragmentActivity, builds a host with id "a1" through ApiTestSupport, sets up its context and
 * takes the state manager that the tests drive directly. The tests cover the service timeout,
 * which fails the launch once unless it is cancelled; the failure page and dialog, which show the
 * message followed by the code in brackets; and the launch end, which notifies the registered open
 * callback and removes the loading page.
 */
package com.syvonix.lib.applet.main.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.main.state2.FailureState;
import com.syvonix.lib.applet.main.state2.LaunchState;
import com.syvonix.lib.applet.model.Error;
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** An applet's launch states as its state manager moves them: loading steps, the service timeout, failure. */
@RunWith(RobolectricTestRunner.class)
public class AppletStatesTest {

    private FragmentActivity activity;
    private Host host;
    /**
     * The manager under test; its current state is what most assertions read.
     */
    private AppletStateManager states;

    @Before
    public void setUp() {
        ApiTestSupport.bindAidlService();
        activity = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        host = ApiTestSupport.host(activity, "a1");
        // The cold start sets the applet's context up first.
        host.getFinContext().init();
        // The manager is taken only after init(), so the tests run on a set-up context.
        states = host.getAppletEvents().getFinAppletStateManager();
    }

    @Test
    public void serviceTimeoutFailsTheLaunchOnce() {
        states.startServiceTimeout();
        // Nothing fails after 9 seconds, but 2 seconds more do fail the launch, so the timeout
        // lies above 9 and at most 11 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(states.getCurrentState() instanceof FailureState);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppletState failure = states.getCurrentState();
        assertTrue(failure instanceof FailureState);
        // A later error does not replace the failure state that is already current.
        states.enterErrorPageState(new Error(12001, "", "later"), false);
        assertSame(failure, states.getCurrentState());
    }

    @Test
    public void cancelledTimeoutLeavesTheLaunchGoing() {
        states.startServiceTimeout();
        states.cancelTimeout();
        // Waiting past the 11 seconds that were enough to fail in the previous test still leaves
        // no failure after cancelTimeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(states.getCurrentState() instanceof FailureState);
    }

    @Test
    public void failurePageShowsTheErrorAndItsCode() {
        FinAppletDefaultLoadingPage page = new FinAppletDefaultLoadingPage(activity);
        host.setLoadingPage(page);
        // With false the error goes to the loading page, which hides its loading layout and shows
        // the failure layout.
        states.enterErrorPageState(new Error(13000, "No service", "service.html is missing"), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, page.getLoadingLayout().getVisibility());
        assertEquals(View.VISIBLE, page.getFailureLayout().getVisibility());
        assertNotNull(page.getFailureLayout().findViewById(R.id.btnFailReload));
        // The third field of the error is shown with its code appended in brackets: "service.html
        // is missing(13000)".
        assertTrue(texts(page).contains("service.html is missing(13000)"));
    }

    @Test
    public void failureDialogShowsUntilTheAppletStops() {
        // With true the error is shown in a dialog instead of on the page.
        states.enterErrorPageState(new Error(12001, "Timeout", "no answer"), true);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("no answer(12001)", shadowOf(dialog).getMessage().toString());
        // Stopping the applet dismisses the failure dialog.
        states.enterStoppedState();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void launchEndTellsTheHostAppAndTakesTheLoadingPageAway() {
        FinAppletDefaultLoadingPage page = new FinAppletDefaultLoadingPage(activity);
        host.setLoadingPage(page);
        // The page is added to the container, so its removal can be checked through getParent().
        host.getContainerLayout().addView(page);
        List<String> opened = new ArrayList<>();
        // The client is a shared singleton, so the callback is cleared in the finally block to
        // keep it out of other tests.
        FinAppProcessClient.INSTANCE.setAppletOpenCallback((openedIn, appId, info) -> opened.add(appId));
        try {
            // Entering the page load state ends the launch: it reaches LaunchState, reports "a1"
            // to the open callback and marks the launch as started.
            states.enterPageLoadState("cold_start", "pages/index", null);
        } finally {
            FinAppProcessClient.INSTANCE.setAppletOpenCallback(null);
        }
        assertTrue(states.getCurrentState() instanceof LaunchState);
        assertEquals(List.of("a1"), opened);
        assertNull(page.getParent());
        assertTrue(states.getStarted());
    }

    /**
     * Collects the text of every TextView below the given view, depth first, one text per line, so
     * a message can be found anywhere in a layout.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
