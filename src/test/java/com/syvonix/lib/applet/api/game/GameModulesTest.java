/*
 * Opens a FinAppHomeActivity for a chosen project type and builds a fresh ApisManager from its
 * host for each check, so which APIs exist follows the type. Async answers go into a shared list
 * through ApiTestSupport's engine and are read back after idling the main looper; sync calls parse
 * the string invokeSync returns. Native graphics mode gives real text metrics and real font
 * loading.
 */
package com.syvonix.lib.applet.api.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.model.Event;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * A game applet's own APIs, called through the ApisManager of its home activity: the screen
 * turned, a text's line height measured and a font of its package loaded; an unknown orientation
 * and a font path outside the package refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameModulesTest {

    /**
     * Answers from every async call in a test; each one is read from the end of the list.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * Binds the AIDL service, then builds the activity from an intent made from minimal app info;
     * only create() is run, not start or resume.
     */
    private FinAppHomeActivity open(int projectType) {
        ApiTestSupport.bindAidlService();
        FinAppInfo info = new FinAppInfo();
        info.setAppId("game-apis");
        info.setAppTitle("Game");
        info.setFrameworkVersion("1.0.0");
        info.setProjectType(projectType);
        info.setFinStoreConfig(ApiTestSupport.storeConfig());
        Intent intent = ApiTestSupport.homeIntent(info);
        return Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().get();
    }

    private ApisManager apis(FinAppHomeActivity activity) {
        AppHost host = (AppHost) activity.getAppletContainer();
        ApisManager manager = new ApisManager(host, host.getAppletEvents(), host.getFinStoreConfig());
        manager.initialize();
        return manager;
    }

    /**
     * The callback id is always "1", and the answer is taken as the last entry after idling.
     */
    private JSONObject callAsync(ApisManager manager, String event, String params) throws Exception {
        manager.invokeAsync(new Event(event, params, "1"), ApiTestSupport.engine(answers));
        ShadowLooper.idleMainLooper();
        return ApiTestSupport.answer(answers.get(answers.size() - 1));
    }

    @Test
    public void theScreenTurnsAsTheGameAsks() throws Exception {
        FinAppHomeActivity activity = open(FinAppInfo.PROJECT_GAME);
        // The host's own start (its lifecycle's create, which sets the applet's first orientation) has run, as it has before a game's script does.
        ShadowLooper.idleMainLooper();
        ApisManager manager = apis(activity);

        // The requested orientation is already set on the activity before the looper is idled,
        // while the answer is checked only after idling.
        manager.invokeAsync(new Event("setDeviceOrientation", "{\"value\":\"landscape\"}", "1"), ApiTestSupport.engine(answers));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ShadowLooper.idleMainLooper();
        assertEquals("setDeviceOrientation:ok", ApiTestSupport.answer(answers.get(0)).getString("errMsg"));
        // The shell's page-ready step, which turns an applet's screen to its page's orientation, leaves a game's as it asked.
        ((AppHost) activity.getAppletContainer()).onPageReady("index");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        JSONObject refused = callAsync(manager, "setDeviceOrientation", "{\"value\":\"sideways\"}");
        assertTrue(refused.toString(), refused.getString("errMsg").startsWith("setDeviceOrientation:fail"));

        // Another kind of applet has no game APIs.
        assertNull(apis(open(FinAppInfo.PROJECT_APPLET)).getApi("setDeviceOrientation"));
    }

    @Test
    public void textIsMeasuredAndOnlyThePackagesFontsLoad() throws Exception {
        FinAppHomeActivity activity = open(FinAppInfo.PROJECT_GAME);
        AppHost host = (AppHost) activity.getAppletContainer();
        ApisManager manager = apis(activity);

        // The same two-character text is measured at sizes 10 and 40. data is the line height as a
        // number string, and only which of the two is larger is checked, not the exact values.
        JSONObject small = new JSONObject(manager.invokeSync(new Event("getTextLineHeight", "{\"fontSize\":10,\"text\":\"Ag\"}", null)));
        JSONObject large = new JSONObject(manager.invokeSync(new Event("getTextLineHeight", "{\"fontSize\":40,\"text\":\"Ag\"}", null)));
        assertEquals("getTextLineHeight:ok", small.getString("errMsg"));
        assertTrue(large + " " + small, Integer.parseInt(large.getString("data")) > Integer.parseInt(small.getString("data")));

        // The font is placed in the package's pending source folder under fonts/, the same
        // relative path loadFontSync is given.
        File font = host.getAppConfig().getMiniAppSourcePendingFile(activity, "fonts/Title.ttf");
        font.getParentFile().mkdirs();
        // A font the native graphics runtime ships.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) {
            Files.copy(in, font.toPath());
        }
        JSONObject loaded = new JSONObject(manager.invokeSync(new Event("loadFontSync", "{\"path\":\"fonts/Title.ttf\"}", null)));
        assertEquals("loadFontSync:ok", loaded.getString("errMsg"));
        // The name in the answer equals the file's base name, Title.
        assertEquals("Title", loaded.getString("data"));

        // Three parents up from the font is one level above the folder that holds fonts/, which is
        // where ../outside.ttf resolves from that folder.
        File outside = new File(font.getParentFile().getParentFile().getParentFile(), "outside.ttf");
        Files.copy(font.toPath(), outside.toPath());
        JSONObject refused = new JSONObject(manager.invokeSync(new Event("loadFontSync", "{\"path\":\"../outside.ttf\"}", null)));
        // A copy of the font exists at that place, yet the answer is the not-exists failure, so
        // the relative path is not followed out of the package.
        assertEquals("loadFontSync:fail Font file not exists", refused.getString("errMsg"));
    }
}
