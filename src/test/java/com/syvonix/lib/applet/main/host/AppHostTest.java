/*
 * Opens FinAppHomeActivity (create only) for applets of different project types and drives the
 * AppHost. The tests cover a restart, which starts a new home activity carrying the new session,
 * page and params, and offline web, which builds the entry URL from packageExtConfig.json. They
 * also cover a game that answers at once while it has no service, and a navigation to a missing
 * page, which switches to the page error state.
 */
package com.syvonix.lib.applet.main.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.api.ui.PageRouteApi;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.GameManager;
import com.syvonix.lib.applet.ipc.FinAppAIDLService;
import com.syvonix.lib.applet.page.PageCore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHostTest {

    /**
     * Builds a FinAppInfo for the given project type with a test store config and wraps it in the
     * home intent. Only create() runs on the activity.
     */
    private static FinAppHomeActivity open(String appId, int projectType) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppTitle("Applet " + appId);
        info.setFrameworkVersion("1.0.0");
        info.setProjectType(projectType);
        info.setFinStoreConfig(ApiTestSupport.storeConfig());
        Intent intent = ApiTestSupport.homeIntent(info);
        return Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().get();
    }

    private static String loadedUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void aRestartOpensTheAppletAgainAtTheAskedPageWithTheNewSession() {
        FinAppHomeActivity activity = open("restart-app", FinAppInfo.PROJECT_APPLET);
        AppHost host = (AppHost) activity.getAppletContainer();

        // The arguments are the new session id, the page to open and its launch params.
        host.restartApplet("session-2", "pages/detail", "id=7");

        // The restart starts a new FinAppHomeActivity. Its intent carries the session as
        // "sessionId" and the applet info as JSON under "EXTRA_FIN_APP_INFO".
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinAppHomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("session-2", next.getStringExtra("sessionId"));
        FinAppInfo info = new Gson().fromJson(next.getStringExtra("EXTRA_FIN_APP_INFO"), FinAppInfo.class);
        assertEquals("restart-app", info.getAppId());
        assertEquals("pages/detail", info.getStartParams().pageURL);
        assertEquals("id=7", info.getStartParams().launchParams);
        // The old container finishes once the new one is started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOfflineWebLoadsTheEntryPageItsPackageNamesUnderItsOrigin() throws Exception {
        FinAppHomeActivity activity = open("offline-app", FinAppInfo.PROJECT_OFFLINE_WEB);
        AppHost host = (AppHost) activity.getAppletContainer();
        // A page host is attached with its own ApisManager, so there is a page web view to load
        // into.
        host.attachPageHost(new ApisManager(host, host.getAppletEvents(), host.getFinStoreConfig()));
        WebView webView = (WebView) host.getPageHost().getPageWebView().getWebView().getWebView();

        host.loadOfflineWeb();
        // Before packageExtConfig.json exists, nothing is loaded.
        assertNull(loadedUrl(webView));

        File source = new File(host.getAppConfig().getMiniAppSourcePath(activity));
        source.mkdirs();
        Files.write(new File(source, "packageExtConfig.json").toPath(),
                ("{\"miniprogramRoot\":\"dist\",\"entryFile\":\"index.html\",\"queryParams\":\"tab=2\","
                        + "\"originUrl\":\"https://web.example.com/any/path\"}").getBytes(StandardCharsets.UTF_8));
        host.loadOfflineWeb();
        String entry = new File(new File(source, "dist"), "index.html").getAbsolutePath();
        assertEquals("https://web.example.com/finofflineweb" + entry + "?tab=2", loadedUrl(webView));
    }

    @Test
    public void aGameWaitsForItsService() {
        FinAppHomeActivity activity = open("game-app", FinAppInfo.PROJECT_GAME);
        GameManager game = GameManager.obtain(activity);
        // obtain gives the same GameManager for the same activity.
        assertSame(game, GameManager.obtain(activity));

        List<String> answers = new ArrayList<>();
        // With no service attached, the message is answered at once, once, with null.
        game.sendToServiceJSBridge("onAppShow", "{}", 0, answers::add);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void aPageThatCannotLoadShowsTheErrorPageInTheContainer() throws Exception {
        // The AIDL service is bound before the page is opened.
        ApiTestSupport.bindAidlService();
        FinAppHomeActivity activity = open("error-app", FinAppInfo.PROJECT_APPLET);
        AppHost host = (AppHost) activity.getAppletContainer();
        // Opens "pages/a/index" from a config that lists only that page, so "pages/missing/index"
        // is neither listed nor written.
        ApiTestSupport.openPage(activity, host, "{\"pages\":[\"pages/a/index\"]}", "pages/a/index");

        new PageRouteApi(host).invoke("navigateTo", new JSONObject().put("url", "pages/missing/index"),
                new ApiTestSupport.Answers("navigateTo"));
        PageCore missing = host.getPageManager().getCurrentPage().getPageCore();
        // Polls up to 100 times, sleeping 20 ms and idling the main looper each time (about 2 s in
        // all), until the new page's core reports an error.
        for (int i = 0; i < 100 && missing.getError() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The applet enters the page error state, and the page's HTML web layout is shown.
        assertEquals("PageErrorState", host.getAppletEvents().getFinAppletStateManager().getCurrentState().getName());
        assertEquals(View.VISIBLE, missing.getHtmlWebLayout().getVisibility());
    }
}
