/*
 * Launches two applets from one test store whose info.json files each hold a phoneModels gray
 * rule. One rule names this device's Build.MODEL and the other a model this device cannot have.
 * The test checks the launched version and gray flag of each applet, and that the gray archive is
 * fetched only once.
 */
package com.syvonix.lib.applet.gray;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.storeserver.StoreServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The launch's info request carries the device's facts, by which the store picks a gray version. */
@RunWith(RobolectricTestRunner.class)
public class GrayReleaseLaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreServer server;

    @After
    public void stopStore() {
        server.stop();
        // Clears what the launches recorded as used applets, so a later test does not start with
        // them.
        StoreManager.Companion.getOrCreateInstance(app, true).getUsedAppletStore().clearDefault();
    }

    @Test
    public void aGrayRuleOnThisModelGivesTheGrayVersionOnAnotherModelTheRelease() throws Exception {
        server = ApiTestSupport.startStore("gray-device", "service.html", "pages/index/index.html");
        File applets = new File(server.folder(), "applets");
        new File(applets, "gray-other").mkdirs();
        // gray-other gets a copy of the release zip under the same name, since both info.json
        // files name gray-device.zip as their release file.
        Files.copy(new File(applets, "gray-device/gray-device.zip").toPath(), new File(applets, "gray-other/gray-device.zip").toPath());
        // Only gray-device has the gray archive, gray.zip, that the rules point to.
        Files.copy(new File(applets, "gray-device/gray-device.zip").toPath(), new File(applets, "gray-device/gray.zip").toPath());
        // Each row gives the folder, the model its rule names and the expected version. The
        // matching model yields 1.1.0, and other- plus the model never equals this model, so
        // gray-other yields the release 1.0.0.
        for (String[] applet : new String[][]{{"gray-device", Build.MODEL, "1.1.0"}, {"gray-other", "other-" + Build.MODEL, "1.0.0"}}) {
            Files.write(new File(applets, applet[0] + "/info.json").toPath(), ("{\"version\":\"1.0.0\",\"file\":\"gray-device.zip\","
                    + "\"gray\":{\"key\":\"phoneModels\",\"value\":\"" + applet[1] + "\",\"version\":\"1.1.0\",\"file\":\"gray.zip\"}}")
                    .getBytes(StandardCharsets.UTF_8));
            AppHost host = ApiTestSupport.launch(applet[0]);
            ApiTestSupport.serviceReady(host, ApiTestSupport.ONE_PAGE_APP);
            assertEquals(applet[2], host.getFinAppInfo().getAppVersion());
            assertEquals(applet[2].equals("1.1.0"), host.getFinAppInfo().isGrayVersion());
            // The launched activity is finished before the next applet starts.
            host.getActivity().finish();
        }
        // Across both launches gray.zip is requested exactly once, by the applet whose rule
        // matched.
        assertEquals(1, server.requests.stream().filter(path -> path.equals("/files/applets/gray-device/gray.zip")).count());
    }
}
