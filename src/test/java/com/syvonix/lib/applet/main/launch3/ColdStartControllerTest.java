package com.syvonix.lib.applet.main.launch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.ipc.AppletProcessInfo;
import com.syvonix.lib.applet.ipc.AppletProcessManager;
import com.syvonix.lib.applet.ipc.FinAppAIDLService;
import com.syvonix.lib.applet.main.host.AppHostRegistry;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.state2.FailureState;
import com.syvonix.lib.applet.model.Error;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.sdk.component.ComponentCallback;
import com.syvonix.lib.applet.utils.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * An applet's cold start as the program runs it for an applet shown inside another screen: the
 * host is made, put in its parent and started, and the cold start opens the applet.
 */
@RunWith(RobolectricTestRunner.class)
public class ColdStartControllerTest {

    private Application app;
    private FragmentActivity activity;
    private FrameLayout parent;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FinAppAIDLService service = Robolectric.buildService(FinAppAIDLService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FinAppAIDLService.class), service.onBind(new Intent()));
        activity = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
    }

    @Test
    public void coldStartOpensTheAppletAndReportsItsProcess() {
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

        app.sendBroadcast(new Intent("ACTION_WEB_VIEW_SET_COOKIE.other")
                .putExtra("url", "http://127.0.0.1/").putExtra("cookie", "k=other"), CommonKt.broadcastPermission(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cookies.getCookie("http://127.0.0.1/"));

        app.sendBroadcast(new Intent("ACTION_WEB_VIEW_SET_COOKIE.cold3")
                .putExtra("url", "http://127.0.0.1/").putExtra("cookie", "k=v"), CommonKt.broadcastPermission(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("k=v", cookies.getCookie("http://127.0.0.1/"));
    }

    private Host start(String appId, Error error) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppTitle("Test applet");
        info.setAppType("release");
        info.setFinStoreConfig(new FinStoreConfig("key", "secret", "http://127.0.0.1:18080",
                "http://127.0.0.1:18080", "/api/v1/mop/", "", "SM"));
        Host host = AppHostRegistry.INSTANCE.createHost(activity, info, false, false, null, error, "{}", "{}",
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

    private List<BroadcastReceiver> receivers() {
        List<BroadcastReceiver> out = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            out.add(wrapper.broadcastReceiver);
        }
        return out;
    }
}
