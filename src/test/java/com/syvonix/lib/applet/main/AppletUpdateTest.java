/*
 * Starts an applet once so that v1 is stored, then has the local store advertise v2 and starts the
 * applet again. The two tests then read the loader's log to see which update events reached the
 * service. startStoredV1 does the setup and keeps the second start's host in the host field. sent
 * searches the log for an event. In one test the v2 package is present, so applyUpdate starts a
 * new container on 2.0.0. In the other the package is missing, so the update fails and the running
 * v1 is left alone.
 */
package com.syvonix.lib.applet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.state2.FailureState;
import com.syvonix.storeserver.StoreServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A stored applet started again while the store serves a newer version: the service's update
 * manager hears of the check and of the download, and its applyUpdate restarts on the new version.
 */
@RunWith(RobolectricTestRunner.class)
public class AppletUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreServer server;
    private AppHost host;

    /**
     * Each test starts its own store in startStoredV1, so that store is stopped here after every
     * test. The used-applet store is also cleared, because each test depends on its first start
     * storing v1.
     */
    @After
    public void stopStore() {
        server.stop();
        StoreManager.Companion.getOrCreateInstance(app, true).getUsedAppletStore().clearDefault();
    }

    /**
     * v1 of appId stored by a first start, the store then serving v2 (its package missing, so its
     * download refused, when refuse): the second start, its service's onLaunch run. The service's bridge object.
     */
    private JSBridgeInvoker startStoredV1(String appId, boolean refuse) throws Exception {
        server = ApiTestSupport.startStore(appId, "service.html", "pages/index/index.html");
        ApiTestSupport.serviceReady(ApiTestSupport.launch(appId), ApiTestSupport.ONE_PAGE_APP);
        // This is the store's folder for this appId. The v2 package and the new info.json are
        // written here.
        File dir = new File(server.folder(), "applets/" + appId);
        // The package is written only when refuse is false. Otherwise info.json names a v2.zip
        // that does not exist, and the download of the update cannot succeed.
        if (!refuse) {
            Files.write(new File(dir, "v2.zip").toPath(), ApiTestSupport.zip("service.html", "<html>v2</html>"));
        }
        // The rewritten info.json says 2.0.0 and v2.zip. The second start's update check therefore
        // finds a version newer than the stored 1.0.0.
        Files.write(new File(dir, "info.json").toPath(), ("{\"name\":\"" + appId
                + "\",\"version\":\"2.0.0\",\"file\":\"v2.zip\",\"appletType\":\"release\"}").getBytes(StandardCharsets.UTF_8));
        // The host of this second start is kept in a field because the refusal test later checks
        // its version and state.
        host = ApiTestSupport.launch(appId);
        JSBridgeInvoker service = ApiTestSupport.serviceReady(host, ApiTestSupport.ONE_PAGE_APP);
        service.publishHandler("custom_event_onLaunchCalled", "{}", "[]");
        return service;
    }

    /** The loader sent the event (and its params) to the service. */
    private static boolean sent(String event) {
        // The match is by prefix, so a caller can pass a bare event name such as "onUpdateReady"
        // or a name with its params, as in "onCheckForUpdate params:{\"hasUpdate\":true}".
        return ShadowLog.getLogsForTag("FinAppletLoader").stream().anyMatch(l -> l.msg.startsWith("sendToServiceJSBridge event:" + event));
    }

    @Test
    public void aNewerVersionIsDownloadedWhileTheStoredOneRunsAndApplyUpdateRestartsOnIt() throws Exception {
        JSBridgeInvoker service = startStoredV1("upd", false);
        ApiTestSupport.awaitMain(() -> sent("onUpdateReady"));
        assertTrue(sent("onCheckForUpdate params:{\"hasUpdate\":true}"));

        service.invokeHandler("applyUpdate", "{}", 1);
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity on the
        // next line still gets it.
        ApiTestSupport.awaitMain(() -> shadowOf(app).peekNextStartedActivity() != null);
        AppHost restarted = (AppHost) Robolectric.buildActivity(FinAppHomeActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get().getAppletContainer();
        ApiTestSupport.serviceReady(restarted, ApiTestSupport.ONE_PAGE_APP);
        assertEquals("2.0.0", restarted.getFinAppInfo().getAppVersion());
    }

    @Test
    public void aRefusedPackageFailsTheUpdateAndTheStoredVersionKeepsRunning() throws Exception {
        JSBridgeInvoker service = startStoredV1("upf", true);
        ApiTestSupport.awaitMain(() -> sent("onUpdateFailed"));
        assertTrue(sent("onCheckForUpdate params:{\"hasUpdate\":true}"));

        service.invokeHandler("applyUpdate", "{}", 1);
        // Idling the main looper runs anything applyUpdate posted before the test checks that no
        // activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no restart", shadowOf(app).getNextStartedActivity());
        assertEquals("1.0.0", host.getFinAppInfo().getAppVersion());
        assertFalse(host.getAppletEvents().getFinAppletStateManager().getCurrentState() instanceof FailureState);
    }
}
