/*
 * Runs an applet's cold start both ways the program opens one: AppHostRegistry makes a host that
 * is put into a FrameLayout and started, or AppletLauncher builds the intent for
 * FinAppHomeActivity, which then gets a session id and a finAppConfig. The tests check the
 * capsule, the applet's folder, the registered receivers and the process record in
 * AppletProcessManager, the failure path, cookie broadcasts, performance logging in debug mode,
 * and the session check with its restart dialog. The process manager, registered receivers and
 * captured logs are shared within a run, so each test uses its own app ids.
 */
package com.syvonix.lib.applet.main.launch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.ipc.AppletLauncher;
import com.syvonix.lib.applet.ipc.AppletProcessInfo;
import com.syvonix.lib.applet.ipc.AppletProcessManager;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHostRegistry;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.state2.FailureState;
import com.syvonix.lib.applet.model.Error;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.sdk.model.Performance;
import com.syvonix.lib.applet.sdk.component.ComponentCallback;
import com.syvonix.lib.applet.utils.StorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * An applet's cold start as the program runs it: for an applet shown inside another screen (the
 * host is made, put in its parent and started) and in its container activity (opened with the
 * intent AppletLauncher builds), where the cold start checks the applet's session.
 */
@RunWith(RobolectricTestRunner.class)
public class ColdStartControllerTest {

    /**
     * Reset in setUp, which a test may call again to get a fresh activity.
     */
    private Application app;
    private FragmentActivity activity;
    private FrameLayout parent;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The AIDL service is bound before any host is made.
        ApiTestSupport.bindAidlService();
        activity = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        // The parent is the activity's content, so host views added to it are laid out.
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
    }

    /** A launch that fails after the test (its store is not there) then finds its activity finishing. */
    @After
    public void tearDown() {
        activity.finish();
        opened.forEach(FragmentActivity::finish);
    }

    /**
     * Container activities opened by home(), finished in tearDown.
     */
    private final List<FragmentActivity> opened = new ArrayList<>();

    @Test
    public void coldStartOpensTheAppletAndReportsItsProcess() {
        // With no error the start succeeds: the capsule exists but is hidden, the applet folder is
        // made, both receivers are registered, and the record carries this pid and host id with
        // homeLaunch false since no container activity opened it.
        Host host = start("cold1", null);

        View capsule = host.getHostView().findViewById(R.id.capsuleLayout);
        assertNotNull(capsule);
        assertEquals(View.GONE, capsule.getVisibility());
        assertTrue(StorageUtil.getFinAppletRootDir(app, host.getFinStoreConfig().getStoreName(), "cold1").isDirectory());

        List<BroadcastReceiver> receivers = receivers();
        assertTrue(receivers.contains(host.getNetworkStateMonitor()));
        assertTrue(receivers.contains(host.getWebViewReceiver()));

        AppletProcessInfo info = AppletProcessManager.INSTANCE.getProcessInfo("cold1");
        assertNotNull(info);
        assertEquals(Process.myPid(), info.pid);
        assertEquals(host.getHostId(), info.hostId);
        assertFalse(info.homeLaunch);
    }

    @Test
    public void launchErrorGoesToTheFailureStateWithoutReceivers() {
        // Passing an error makes the start go straight to FailureState, with neither receiver
        // registered.
        Host host = start("cold2", new Error(12001, "Timeout", "no answer"));

        assertTrue(host.getAppletEvents().getFinAppletStateManager().getCurrentState() instanceof FailureState);
        List<BroadcastReceiver> receivers = receivers();
        assertFalse(receivers.contains(host.getNetworkStateMonitor()));
        assertFalse(receivers.contains(host.getWebViewReceiver()));
        // The process is reported in both branches.
        assertNotNull(AppletProcessManager.INSTANCE.getProcessInfo("cold2"));
    }

    @Test
    public void cookieBroadcastReachesOnlyItsApplet() {
        start("cold3", null);
        CookieManager cookies = CookieManager.getInstance();

        // The action ends with the app id; "other" is not this applet, so no cookie is set.
        app.sendBroadcast(new Intent("ACTION_WEB_VIEW_SET_COOKIE.other")
                .putExtra("url", "http://127.0.0.1/").putExtra("cookie", "k=other"), CommonKt.broadcastPermission(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cookies.getCookie("http://127.0.0.1/"));

        // The action for "cold3" reaches this applet's receiver, which sets k=v for the URL.
        app.sendBroadcast(new Intent("ACTION_WEB_VIEW_SET_COOKIE.cold3")
                .putExtra("url", "http://127.0.0.1/").putExtra("cookie", "k=v"), CommonKt.broadcastPermission(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("k=v", cookies.getCookie("http://127.0.0.1/"));
    }

    @Test
    public void debugAppletLogsItsPerformanceEntriesReleaseAppletDoesNot() throws Exception {
        // debugMode true in the finAppConfig extra makes the host a debug one.
        activity = Robolectric.buildActivity(FragmentActivity.class,
                new Intent().putExtra("finAppConfig", "{\"debugMode\":true}")).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
        Host debug = start("perf1", null);
        debug.getFinContext().getPerformanceManager().addPerformance(
                new Performance("script", "firstRender", null, 1L, 2L, null, null, null, null, null, null, null, null, null, false));
        // The debug host logs the entry under "AppletPerformance" and writes "AppletPerformance:
        // perf1" to the newest of its log files.
        assertEquals(1, ShadowLog.getLogsForTag("AppletPerformance").size());
        List<File> files = FLog.getLogFiles("perf1");
        assertNotNull(files);
        assertTrue(new String(Files.readAllBytes(files.get(files.size() - 1).toPath())).contains("AppletPerformance: perf1"));

        // setUp makes a new activity without debugMode; the release host logs nothing more, so the
        // captured count stays 1.
        setUp();
        Host release = start("perf2", null);
        release.getFinContext().getPerformanceManager().addPerformance(
                new Performance("script", "firstRender", null, 1L, 2L, null, null, null, null, null, null, null, null, null, false));
        assertEquals(1, ShadowLog.getLogsForTag("AppletPerformance").size());
    }

    @Test
    public void staleSessionBoundToTheMainProcessIsClosedAndRestarted() {
        // "an-earlier-run" differs from the manager's session; bound to the main process, the
        // start shows the notice in a dialog that cannot be cancelled and marks a restart as
        // needed.
        FinAppHomeActivity activity = home("stale1", "an-earlier-run",
                "{\"bindAppletWithMainProcess\":true,\"killAppletProcessNotice\":\"Closed, open it again\"}");
        Host host = activity.getAppletContainer();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Closed, open it again", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(host.getAppletManager().getStartupState().isRestartRequired());

        // Confirming removes the record, starts FinAppHomeActivity again and finishes this one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppletProcessManager.INSTANCE.getProcessInfo("stale1"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinAppHomeActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staleSessionNotBoundTakesTheCurrentSession() {
        // Not bound, the stale session is replaced by the manager's current one, with no dialog
        // and no restart; the record marks a home launch.
        FinAppHomeActivity activity = home("stale2", "an-earlier-run", "{}");

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(AppletProcessManager.INSTANCE.getSessionId(), activity.getIntent().getStringExtra("sessionId"));
        assertFalse(activity.getAppletContainer().getAppletManager().getStartupState().isRestartRequired());
        AppletProcessInfo info = AppletProcessManager.INSTANCE.getProcessInfo("stale2");
        assertNotNull(info);
        assertTrue(info.homeLaunch);
    }

    /** Opens the applet's container activity with the intent AppletLauncher builds, then the given session. */
    private FinAppHomeActivity home(String appId, String sessionId, String finAppConfig) {
        // The launch's started intent is taken from the shadow application; the extras added next
        // override any of the same name.
        AppletLauncher.INSTANCE.launch(app, info(appId), null, false, false, null);
        Intent intent = shadowOf(app).getNextStartedActivity()
                .putExtra("sessionId", sessionId)
                .putExtra("finAppConfig", finAppConfig);
        // Only create() runs; idling the looper then lets the cold start's posted work finish.
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().get();
        opened.add(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static FinAppInfo info(String appId) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppTitle("Test applet");
        info.setAppType("release");
        info.setFinStoreConfig(ApiTestSupport.storeConfig());
        return info;
    }

    /**
     * The callback ignores every report; the host view joins the parent before start(), and the
     * looper is idled so posted work runs before the assertions.
     */
    private Host start(String appId, Error error) {
        Host host = AppHostRegistry.INSTANCE.createHost(activity, info(appId), false, false, null, error, "{}", "{}",
                new ComponentCallback() {
                    @Override
                    public void onContentLoaded() {
                    }

                    @Override
                    public void onContentSizeChanged(int width, int height) {
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                    }
                });
        parent.addView(host.getHostView());
        host.start();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /**
     * Collects every receiver registered with the application, as the shadow records them.
     */
    private List<BroadcastReceiver> receivers() {
        List<BroadcastReceiver> out = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            out.add(wrapper.broadcastReceiver);
        }
        return out;
    }
}
