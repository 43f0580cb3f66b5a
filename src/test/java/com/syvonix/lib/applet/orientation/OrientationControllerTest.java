/*
 * Checks the orientation FinAppHomeActivity requests, before and after its first page reports
 * ready. open launches the activity with a fixed store config and drains the main looper.
 * firstPageReady then opens the app's only page from APP_JSON and calls onPageReady on the host.
 * The second test turns the system auto-rotate setting on before launch and expects the page's
 * request to be ignored.
 */
package com.syvonix.lib.applet.orientation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The applet activity's orientation: open at first, then the one each ready page asks for. */
@RunWith(RobolectricTestRunner.class)
public class OrientationControllerTest {

    /**
     * One page with no window of its own, so it takes the app window's "landscape"
     * pageOrientation.
     */
    private static final String APP_JSON = "{\"pages\":[\"pages/a/index\"],"
            + "\"window\":{\"navigationBarTitleText\":\"Home\",\"pageOrientation\":\"landscape\"}}";

    private FinAppHomeActivity activity;

    /**
     * Runs before each test, so the AIDL service is bound before open builds the activity.
     */
    @Before
    public void setUp() {
        ApiTestSupport.bindAidlService();
    }

    private AppHost open() throws Exception {
        FinAppInfo info = new FinAppInfo();
        info.setAppId("turn-app");
        info.setFrameworkVersion("1.0.0");
        info.setFinStoreConfig(new FinStoreConfig("key", "secret", "http://127.0.0.1:1", "http://127.0.0.1:1", "/api/v1/mop/", "", "SM"));
        Intent intent = ApiTestSupport.homeIntent(info);
        // Started as well as created; idling the main looper afterwards runs the work the launch
        // posted.
        activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().start().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (AppHost) activity.getAppletContainer();
    }

    /** The applet's first page, opened in its shell, then ready. */
    private void firstPageReady(AppHost host) throws Exception {
        ApiTestSupport.openPage(activity, host, APP_JSON, "pages/a/index");
        // Called after openPage, so the page already sits in its shell when it reports ready.
        host.onPageReady("pages/a/index");
    }

    @Test
    public void theAppletOpensUnlockedAndThenTurnsAsItsReadyPageAsks() throws Exception {
        AppHost host = open();
        // Before any page is ready the activity requests FULL_USER: it turns as the user's own
        // rotation settings allow.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
        firstPageReady(host);
        // After the ready page's "landscape" is applied, the request becomes SENSOR_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void withTheDevicesAutoRotateOnAPageCannotTurnIt() throws Exception {
        // ACCELEROMETER_ROTATION set to 1 means auto-rotate is on; it is written before open, so
        // it is in place from launch.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        AppHost host = open();
        firstPageReady(host);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
    }
}
