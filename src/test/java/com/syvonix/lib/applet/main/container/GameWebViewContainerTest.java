package com.syvonix.lib.applet.main.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.GameManager;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.loader.AppletEvents;
import com.syvonix.lib.applet.service.AppServiceView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import com.syvonix.lib.applet.ipc.FinAppAIDLService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * A game's page: the container GameManager makes when the game's service is attached, its frame
 * loaded with the window data, its bridge answering the game's API calls, and game.js injected
 * once the service reports ready (after the turn game.json asks for).
 */
@RunWith(RobolectricTestRunner.class)
public class GameWebViewContainerTest {

    @Before
    public void bindAidlService() {
        // The applet's service process answers through its AIDL service, as the host binds it.
        FinAppAIDLService service = Robolectric.buildService(FinAppAIDLService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FinAppAIDLService.class), service.onBind(new Intent()));
    }


    private FinAppHomeActivity activity;
    private AppHost host;

    private WebViewContainer startGame(String appId, String gameJson) throws Exception {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setFrameworkVersion("1.0.0");
        info.setProjectType(FinAppInfo.PROJECT_GAME);
        info.setFinStoreConfig(new FinStoreConfig("key", "secret", "http://127.0.0.1:18080",
                "http://127.0.0.1:18080", "/api/v1/mop/", "", "SM"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_FIN_APP_INFO", new Gson().toJson(info))
                .putExtra("finAppConfig", new Gson().toJson(new FinAppConfig()));
        activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().get();
        host = (AppHost) activity.getAppletContainer();
        host.getFinContext().init();
        host.getFinContext().setup(false);

        File frame = host.getAppConfig().getFrameworkGameFrameHtml(activity);
        frame.getParentFile().mkdirs();
        Files.write(frame.toPath(), "<html><head></head><body></body></html>".getBytes(StandardCharsets.UTF_8));
        File source = new File(host.getAppConfig().getMiniAppSourcePath(activity));
        source.mkdirs();
        Files.write(new File(source, "game.js").toPath(), "start()".getBytes(StandardCharsets.UTF_8));
        if (gameJson != null) {
            Files.write(new File(source, "game.json").toPath(), gameJson.getBytes(StandardCharsets.UTF_8));
        }

        AppletEvents events = host.getAppletEvents();
        ApisManager apis = new ApisManager(host, events, host.getFinStoreConfig());
        apis.initialize();
        events.setApisManager(apis);
        host.attachGameService(new AppServiceView(host), apis);
        return (WebViewContainer) GameManager.obtain(activity).getContainer();
    }

    private static WebView webView(WebViewContainer container) {
        return (WebView) container.getWebView().getWebView();
    }

    private static JSBridgeInvoker bridge(WebViewContainer container) {
        return (JSBridgeInvoker) shadowOf(webView(container)).getJavascriptInterface("FinJSCore");
    }

    private static String lastScript(WebViewContainer container) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(webView(container)).getLastEvaluatedJavascript();
    }

    @Test
    public void theGamePageLoadsAnswersApisAndStartsWhenItsServiceIsReady() throws Exception {
        WebViewContainer container = startGame("game-app", "{\"deviceOrientation\":\"landscape\"}");
        assertSame(container.getContainer(), host.getContentLayout().getChildAt(host.getContentLayout().getChildCount() - 1));
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView(container)).getLastLoadDataWithBaseURL();
        assertEquals("file://" + host.getAppConfig().getMiniAppSourcePath(activity) + "/", load.baseUrl);
        assertTrue(load.data, load.data.contains("window.__fcjs_environment = 'miniprogram'"));

        bridge(container).invokeHandler("getSetting", "{}", 4);
        String answer = lastScript(container);
        assertTrue(answer, answer.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler(4,{"));

        bridge(container).publishHandler("custom_event_gameServiceReady", "{}", "[]");
        String injected = lastScript(container);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(injected, injected.contains(host.getAppConfig().getGameJsFile(activity).getAbsolutePath()));
    }

    @Test
    public void withoutGameJsonTheScriptIsInjectedAtOnceAndTheScreenStays() throws Exception {
        WebViewContainer container = startGame("plain-game", null);
        // the container's own start (its host's create, which sets the screen's turn) runs first
        shadowOf(Looper.getMainLooper()).idle();
        int orientation = activity.getRequestedOrientation();
        bridge(container).publishHandler("custom_event_gameServiceReady", "{}", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        String injected = shadowOf(webView(container)).getLastEvaluatedJavascript();
        assertTrue(injected, injected.startsWith("javascript:window.injectHtml(document.body"));
        assertEquals(orientation, activity.getRequestedOrientation());
    }
}
