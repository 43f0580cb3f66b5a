/*
 * Covers three behaviours. FinAppHomeActivity closes when its intent carries no applet. It runs
 * the intent's applet in an AppHost. AppConfig calls its initialize callbacks with the root path
 * it has read from the config JSON.
 */
package com.syvonix.lib.applet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FinAppHomeActivityTest {

    @Test
    public void anIntentWithoutAppletInfoClosesTheContainer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class);
        // Only create() runs, so the decision to finish must already be made in onCreate.
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theContainerRunsTheAppletOfItsIntentInAnAppHost() {
        FinAppInfo info = new FinAppInfo();
        info.setAppId("home-app");
        info.setAppTitle("Home applet");
        info.setFinStoreConfig(ApiTestSupport.storeConfig());
        Intent intent = ApiTestSupport.homeIntent(info);
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().get();

        Host host = activity.getAppletContainer();
        assertTrue(host instanceof AppHost);
        assertEquals("home-app", host.getAppId());
        // The host's view contains the R.id.content view.
        assertNotNull(host.getHostView().findViewById(R.id.content));
    }

    @Test
    public void theAppletOpensAtItsEntryPageOnceItsConfigIsRead() {
        // This host belongs to a plain FragmentActivity rather than the home activity, so only the
        // config path is exercised.
        Host host = ApiTestSupport.host(Robolectric.buildActivity(FragmentActivity.class).setup().get(), "cfg-app");
        AppConfig config = host.getAppConfig();
        List<String> seen = new ArrayList<>();
        // The callback records the root path at the moment it is called. It is a Kotlin function,
        // so the Java lambda returns null for Unit.
        config.addOnInitializeCallback(() -> {
            seen.add(config.getRootPath());
            return null;
        });
        // Adding a callback does not run it. Nothing runs until initConfig.
        assertEquals(List.of(), seen);

        config.initConfig(host.getActivity(), host,
                "{\"pages\":[\"pages/index\",\"pages/home\"],\"entryPagePath\":\"pages/home\",\"darkmode\":true}");
        // entryPagePath "pages/home" wins over the first entry in pages, and the callback ran
        // exactly once.
        assertEquals(List.of("pages/home"), seen);
        assertTrue(config.getDarkMode());

        // Without entryPagePath, a second init falls back to the first page, "pages/first".
        config.initConfig(host.getActivity(), host, "{\"pages\":[\"pages/first\"]}");
        assertEquals("pages/first", config.getRootPath());
    }
}
