/*
 * Drives an applet's AppletStateManager through its launch states by hand, starting from a stored
 * applet record whose zip and framework folder the test puts on disk. launch() enters the
 * downloaded state and waits for ServiceLoadState or FailureState; later steps call
 * enterServiceState, enterBackgroundState or LaunchState.onCreate and check states, the app
 * config, the host info, window flags and the app.json handler. The handler class reaches the host
 * by name through the finAppConfig intent extra, and its static field carries what it received
 * back to the test.
 */
package com.syvonix.lib.applet.main.launch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.config.PreloadRuleItem;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.debug.DebugModeChecker;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.jsbridge.JsEventListener;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.loader.AppletEvents;
import com.syvonix.lib.applet.main.state.AppletStateManager;
import com.syvonix.lib.applet.main.state2.FailureState;
import com.syvonix.lib.applet.main.state2.LaunchState;
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage;
import com.syvonix.lib.applet.sdk.api.IAppJsonHandler;
import com.syvonix.lib.applet.utils.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import kotlin.Unit;

/** The launch steps an applet goes through once it is loaded: its service, its app config, its first page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchStatesTest {

    /**
     * "pages/home/index" comes first and becomes the root; enableScreenShot false sets
     * FLAG_SECURE, debug true turns debug mode on, preloadRule serves the home page, and plugin
     * "p" maps to provider "prov1".
     */
    private static final String APP_JSON =
            "{\"pages\":[\"pages/home/index\",\"pages/b\"],\"enableScreenShot\":false,\"debug\":true,"
                    + "\"preloadRule\":{\"pages/home/index\":{\"network\":\"wifi\",\"packages\":[\"sub\"]}},"
                    + "\"plugins\":{\"p\":{\"provider\":\"prov1\"}}}";

    private FragmentActivity activity;
    private Host host;
    private AppletEvents events;
    private AppletStateManager states;

    @Before
    public void setUp() {
        // The host creates the handler from this class name, so it must be public with a
        // no-argument constructor.
        Intent intent = new Intent().putExtra("finAppConfig",
                "{\"appJsonHandlerClass\":\"" + RecordingAppJsonHandler.class.getName() + "\"}");
        activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        ApiTestSupport.bindAidlService();
        host = ApiTestSupport.host(activity, "a1");
        // The context is initialised before the events and state manager are read from the host.
        host.getFinContext().init();
        events = host.getAppletEvents();
        states = events.getFinAppletStateManager();
        // The static field outlives each test, so it is cleared here.
        RecordingAppJsonHandler.extraData = null;
    }

    /** The stored applet, its framework in place, is launched: the runtime unpacks its package and starts it. */
    private void launch(boolean serviceFile) throws Exception {
        // The framework folder for this store and 1.2.0, the applet's framework version, holds its
        // marker file, so the framework counts as in place.
        File framework = StorageUtil.getFrameworkDir(activity, host.getFinAppInfo().getFinStoreConfig().getStoreName(), "1.2.0");
        framework.mkdirs();
        new File(framework, StorageUtil.getMarkerFileName()).createNewFile();
        // The no-op callback ignores the events the launch reports.
        states.enterDownloadedAppletState(storedApplet(serviceFile), (name, sync, map) -> {
        });
        ApiTestSupport.awaitMain(() -> states.getCurrentState() instanceof ServiceLoadState
                || states.getCurrentState() instanceof FailureState);
    }

    @Test
    public void missingServiceFileFailsTheLaunch() throws Exception {
        // The zip holds pages/b.html but no service.html, so the launch fails right after
        // ServiceLoadState.
        launch(false);
        assertTrue(states.getCurrentState() instanceof FailureState);
        assertTrue(states.getPreviousState() instanceof ServiceLoadState);
    }

    @Test
    public void storedAppletWithItsServiceFileIsLoaded() throws Exception {
        // Title, version and framework version are copied from the stored record.
        launch(true);
        assertEquals("Stored applet", host.getFinAppInfo().getAppTitle());
        assertEquals("2.0.1", host.getFinAppInfo().getAppVersion());
        assertEquals("1.2.0", host.getFinAppInfo().getFrameworkVersion());
        assertTrue(states.getCurrentState() instanceof ServiceLoadState);
        assertTrue(events.getAppService().isServiceLoading());
    }

    @Test
    public void appInitTakesTheAppConfig() throws Exception {
        launch(true);
        boolean[] initialized = {false};
        boolean[] waited = {false};
        // Registered before the service state starts, so it runs once the config initialises.
        host.getAppConfig().addOnInitializeCallback(() -> {
            waited[0] = true;
            return Unit.INSTANCE;
        });
        states.enterServiceState(new JsEventListener() {
            @Override
            public void dispatch(String event, String params, ICallback callback) {
            }

            @Override
            public void onAppInitialized() {
                initialized[0] = true;
            }
        }, APP_JSON);
        assertTrue(states.getCurrentState() instanceof AppInitState);
        assertEquals("pages/home/index", host.getAppConfig().getRootPath());
        // The lookup drops the leading slash, ".html" and the query, so the URL matches the
        // "pages/home/index" rule.
        PreloadRuleItem rule = host.getAppConfig().getPreloadRuleItem("/pages/home/index.html?x=1");
        assertEquals("wifi", rule.getNetwork());
        assertEquals(Collections.singletonList("sub"), rule.getPackages());
        assertEquals("__plugin__/prov1/pages/x", host.getAppConfig().replacePluginUrl("plugin://p/pages/x"));
        assertTrue(waited[0]);
        assertTrue(initialized[0]);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(DebugModeChecker.isDebugEnabled(activity, host.getFinAppConfig(), host.getFinAppInfo()));
        assertEquals(APP_JSON, RecordingAppJsonHandler.extraData);
    }

    @Test
    public void appConfigAllowingScreenshotsLeavesTheWindowOpen() throws Exception {
        launch(true);
        // FLAG_SECURE is set first so the test shows a config without enableScreenShot false
        // clearing it; entryPagePath makes pages/b the root.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        states.enterServiceState(new NoListener(), "{\"entryPagePath\":\"pages/b\"}");
        assertEquals("pages/b", host.getAppConfig().getRootPath());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void firstPageOtherThanTheRootOffersTheWayHome() throws Exception {
        launch(true);
        // The start page /pages/b differs from the root, so the way home is offered; the context
        // applies a copy of the start params, with the same page URL, not the same object.
        host.getAppConfig().setRootPath("pages/home/index");
        host.getFinAppInfo().setStartParams(new FinAppInfo.StartParams("/pages/b", "x=1&y", null, null));
        states.enterBackgroundState(false);
        assertTrue(states.getCurrentState() instanceof PageLoadState);
        assertTrue(host.getAppConfig().getShowBackToHomePage());
        FinAppInfo.StartParams applied = host.getFinContext().getStartParams();
        assertEquals("/pages/b", applied.pageURL);
        assertNotSame(host.getFinAppInfo().getStartParams(), applied);
    }

    @Test
    public void hotStartWithoutPageReportsTheStart() throws Exception {
        launch(true);
        // A hot start with no start page runs through PageLoadState to LaunchState once the main
        // looper runs.
        states.enterBackgroundState(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(states.getCurrentState() instanceof LaunchState);
        assertTrue(states.getPreviousState() instanceof PageLoadState);
    }

    @Test
    public void aLaunchWithNoAppletWaitingHidesTheLoadingPage() throws Exception {
        launch(true);
        // With the applet store emptied no applet waits, so LaunchState.onCreate hides the loading
        // page.
        StoreManager.Companion.getOrCreateInstance(activity.getApplication(), true).getAppletStore().clearAll();
        FinAppletDefaultLoadingPage loading = new FinAppletDefaultLoadingPage(activity);
        host.setLoadingPage(loading);
        new LaunchState(host, "hot_start", "pages/b", null).onCreate();
        assertEquals(View.GONE, loading.getVisibility());
    }

    /** The stored record of an applet whose package (with or without its service page) is on disk. */
    private static FinApplet storedApplet(boolean serviceFile) throws Exception {
        File zip = File.createTempFile("applet", ".zip");
        Files.write(zip.toPath(), ApiTestSupport.zip(serviceFile ? "service.html" : "pages/b.html", "<html></html>"));
        FinApplet applet = new FinApplet();
        applet.setPath(zip.getAbsolutePath());
        applet.setId("a1");
        applet.setName("Stored applet");
        applet.setVersion("2.0.1");
        applet.setAppletType("release");
        applet.setFrameworkVersion("1.2.0");
        return applet;
    }

    /**
     * Listener that ignores every dispatch and the initialised report.
     */
    private static final class NoListener implements JsEventListener {
        @Override
        public void dispatch(String event, String params, ICallback callback) {
        }

        @Override
        public void onAppInitialized() {
        }
    }

    /** The host's app.json handler, as FinAppConfig.appJsonHandlerClass names it. */
    public static final class RecordingAppJsonHandler implements IAppJsonHandler {
        /**
         * Static so the test reads what the host's own handler instance received.
         */
        static String extraData;

        @Override
        public void onAppJsonInit(FinAppInfo finAppInfo, String extraData) {
            RecordingAppJsonHandler.extraData = extraData;
        }
    }
}
