/*
 * Checks how DebugModeChecker.isDebugEnabled combines a per-applet switch, stored through
 * DebugConfig under the applet's id, with the AppletDebugMode in the host's FinAppConfig. With no
 * host mode the switch decides, and a fresh DebugConfig for the same id reads back what an earlier
 * instance stored. A host mode overrides the switch in both directions. Each test uses its own
 * applet ids so their stored switches cannot affect each other.
 */
package com.syvonix.lib.applet.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Switching an applet's debug mode, and the host's setting that overrides it. */
@RunWith(RobolectricTestRunner.class)
public class DebugModeCheckerTest {

    /**
     * Only the app id and the app type matter to the checks below; the type is "release" or
     * "trial".
     */
    private static FinAppInfo info(String appId, String type) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppType(type);
        return info;
    }

    /**
     * A null mode means the host has set nothing, which leaves the decision to the applet's stored
     * switch.
     */
    private static FinAppConfig config(FinAppConfig.AppletDebugMode mode) {
        FinAppConfig config = new FinAppConfig();
        config.setAppletDebugMode(mode);
        return config;
    }

    @Test
    public void switchingAnAppletsDebugModeIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(DebugModeChecker.isDebugEnabled(app, config(null), info("dbg-a", "release")));
        new DebugConfig(app, "dbg-a").setDebugEnabled(true);
        assertTrue(DebugModeChecker.isDebugEnabled(app, config(null), info("dbg-a", "release")));
        // A new instance reads the stored value, so the switch outlives the object that set it.
        assertTrue(new DebugConfig(app, "dbg-a").isDebugEnabled());
        new DebugConfig(app, "dbg-a").setDebugEnabled(false);
        assertFalse(DebugModeChecker.isDebugEnabled(app, config(null), info("dbg-a", "release")));
    }

    @Test
    public void theHostsDebugModeWinsOverTheAppletsSwitch() {
        Application app = RuntimeEnvironment.getApplication();
        // The switch is on for "dbg-b", so every false result below comes from the host mode
        // alone.
        new DebugConfig(app, "dbg-b").setDebugEnabled(true);
        assertFalse(DebugModeChecker.isDebugEnabled(app,
                config(FinAppConfig.AppletDebugMode.appletDebugModeForbidden), info("dbg-b", "trial")));
        // ForbiddenRelease turns debugging off for release applets only; the trial applet on the
        // next call stays on.
        assertFalse(DebugModeChecker.isDebugEnabled(app,
                config(FinAppConfig.AppletDebugMode.appletDebugModeForbiddenRelease), info("dbg-b", "release")));
        assertTrue(DebugModeChecker.isDebugEnabled(app,
                config(FinAppConfig.AppletDebugMode.appletDebugModeForbiddenRelease), info("dbg-b", "trial")));
        // Enable turns debugging on even for "dbg-c", whose switch was never set.
        assertTrue(DebugModeChecker.isDebugEnabled(app,
                config(FinAppConfig.AppletDebugMode.appletDebugModeEnable), info("dbg-c", "release")));
        // Without an app id there is no switch to read, so debugging is off even for a trial
        // applet.
        assertFalse(DebugModeChecker.isDebugEnabled(app, config(null), info(null, "trial")));
    }
}
