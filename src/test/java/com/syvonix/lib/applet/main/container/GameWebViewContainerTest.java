/*
 * Builds a game applet in a home activity and writes the files the game page needs: the frame
 * HTML, game.js and an optional game.json. It attaches a game service and takes the
 * WebViewContainer that GameManager then holds. The tests work through Robolectric's WebView
 * shadow. They read what was loaded, call handlers on the "FinJSCore" bridge object, and read the
 * last script evaluated after the main looper runs. Along the way they cover orientation from
 * game.json, font loading, picture capture and page event ids.
 */
package com.syvonix.lib.applet.main.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.GameManager;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.loader.AppletEvents;
import com.syvonix.lib.applet.service.AppServiceView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        // Runs before each test, so the AIDL service is bound before any game is started.
        ApiTestSupport.bindAidlService();
    }


    private FinAppHomeActivity activity;
    private AppHost host;

    /**
     * The activity and host fields are set here, and the tests read them after this returns. Only
     * create() runs on the activity.
     */
    private WebViewContainer startGame(String appId, String gameJson) throws Exception {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setFrameworkVersion("1.0.0");
        info.setProjectType(FinAppInfo.PROJECT_GAME);
        info.setFinStoreConfig(ApiTestSupport.storeConfig());
        Intent intent = ApiTestSupport.homeIntent(info);
        activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().get();
        host = (AppHost) activity.getAppletContainer();
        // init comes before setup(false). The file paths below come from the host's config.
        host.getFinContext().init();
        host.getFinContext().setup(false);

        // The frame file's folder may not exist yet, so it is created before the minimal HTML is
        // written.
        File frame = host.getAppConfig().getFrameworkGameFrameHtml(activity);
        frame.getParentFile().mkdirs();
        Files.write(frame.toPath(), "<html><head></head><body></body></html>".getBytes(StandardCharsets.UTF_8));
        File source = new File(host.getAppConfig().getMiniAppSourcePath(activity));
        source.mkdirs();
        Files.write(new File(source, "game.js").toPath(), "start()".getBytes(StandardCharsets.UTF_8));
        // A null gameJson leaves game.json absent. The last test depends on that case.
        if (gameJson != null) {
            Files.write(new File(source, "game.json").toPath(), gameJson.getBytes(StandardCharsets.UTF_8));
        }

        AppletEvents events = host.getAppletEvents();
        // The ApisManager is initialized and set on the events before the game service is
        // attached. This means the bridge's API calls can find it.
        ApisManager apis = new ApisManager(host, events, host.getFinStoreConfig());
        apis.initialize();
        events.setApisManager(apis);
        host.attachGameService(new AppServiceView(host), apis);
        // GameManager.obtain returns the same manager for the same activity, as AppHostTest
        // checks. Its container is the one made when the service was attached.
        return (WebViewContainer) GameManager.obtain(activity).getContainer();
    }

    private static WebView webView(WebViewContainer container) {
        // The container wraps a view that wraps the Android WebView, hence the two getWebView
        // calls.
        return (WebView) container.getWebView().getWebView();
    }

    private static JSBridgeInvoker bridge(WebViewContainer container) {
        // The bridge is the object registered on the WebView under the name "FinJSCore". The
        // shadow keeps it so the test can call its handlers directly.
        return (JSBridgeInvoker) shadowOf(webView(container)).getJavascriptInterface("FinJSCore");
    }

    private static String lastScript(WebViewContainer container) {
        // 300 ms of virtual main-looper time passes first, so scripts posted by the call have been
        // evaluated before the last one is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(webView(container)).getLastEvaluatedJavascript();
    }

    @Test
    public void theGamePageLoadsAnswersApisAndStartsWhenItsServiceIsReady() throws Exception {
        WebViewContainer container = startGame("game-app", "{\"deviceOrientation\":\"landscape\"}");
        // The container's view was added last to the content layout, so it sits on top.
        assertSame(container.getContainer(), host.getContentLayout().getChildAt(host.getContentLayout().getChildCount() - 1));
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView(container)).getLastLoadDataWithBaseURL();
        assertEquals("file://" + host.getAppConfig().getMiniAppSourcePath(activity) + "/", load.baseUrl);
        assertTrue(load.data, load.data.contains("window.__fcjs_environment = 'miniprogram'"));

        bridge(container).invokeHandler("getSetting", "{}", 4);
        String answer = lastScript(container);
        // The answer goes back through invokeCallbackHandler with the same callback id, 4, and a
        // JSON object.
        assertTrue(answer, answer.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler(4,{"));

        // Once the service reports ready, game.json's "landscape" sets the screen turn, and
        // game.js is injected by its absolute path.
        bridge(container).publishHandler("custom_event_gameServiceReady", "{}", "[]");
        String injected = lastScript(container);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(injected, injected.contains(host.getAppConfig().getGameJsFile(activity).getAbsolutePath()));
    }

    @Test
    public void aLoadedFontACaptureAndPageEventsUseThePageTheGameDrawsOn() throws Exception {
        WebViewContainer container = startGame("font-game", null);
        // A test font is copied to the pending file path for "fonts/Title.ttf" in the applet
        // source.
        File font = host.getAppConfig().getMiniAppSourcePendingFile(activity, "fonts/Title.ttf");
        font.getParentFile().mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) {
            Files.copy(in, font.toPath());
        }
        // The handler's result comes back directly and contains "loadFontSync:ok". It also
        // evaluates a script that adds a FontFace named after the file, "Title".
        String loaded = bridge(container).invokeHandler("loadFontSync", "{\"path\":\"fonts/Title.ttf\"}", 5);
        assertTrue(loaded, loaded.contains("loadFontSync:ok"));
        String script = lastScript(container);
        assertTrue(script, script.contains("document.fonts.add(new FontFace(\"Title\""));

        View page = container.getContainer();
        // The page is measured and laid out at exactly 120 by 200, so the capture has that size.
        page.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 120, 200);
        List<Bitmap> pictures = new ArrayList<>();
        host.capturePicture(true, bitmap -> {
            pictures.add(bitmap);
            return Unit.INSTANCE;
        });
        // The captured bitmap has the page's laid-out size.
        assertEquals(120, pictures.get(0).getWidth());
        assertEquals(200, pictures.get(0).getHeight());

        // the game's page the loader makes at its init: the page events name the one the game draws on
        GameManager.obtain(activity).prepare();
        // The page id in the event info is the game web view's view id as a string.
        assertEquals(String.valueOf(container.getWebView().getViewId()), host.getPageEventInfo().getPageId());
    }

    @Test
    public void withoutGameJsonTheScriptIsInjectedAtOnceAndTheScreenStays() throws Exception {
        WebViewContainer container = startGame("plain-game", null);
        // the container's own start (its host's create, which sets the screen's turn) runs first
        shadowOf(Looper.getMainLooper()).idle();
        // The turn is read after the container's own start has run, so only a change caused by the
        // ready event would break the equality below.
        int orientation = activity.getRequestedOrientation();
        bridge(container).publishHandler("custom_event_gameServiceReady", "{}", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        String injected = shadowOf(webView(container)).getLastEvaluatedJavascript();
        // With no game.json the script goes in at once through window.injectHtml, and the turn
        // stays as it was.
        assertTrue(injected, injected.startsWith("javascript:window.injectHtml(document.body"));
        assertEquals(orientation, activity.getRequestedOrientation());
    }
}
