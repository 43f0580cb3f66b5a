/*
 * Sends navigation events through ServiceApisManager to a test JS engine that appends each reply
 * to a list. call() pumps the main looper until a new reply lands and returns its errMsg. setUp
 * binds the test AIDL service before the manager is built and initialized. One test expects a
 * start of another applet to be refused by the SDK's settings check. The other covers navigations
 * refused outright: to itself, without an appId, goTo without info, back with no opener, and exit.
 */
package com.syvonix.lib.applet.api.handlers;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ServiceApisManager;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.service.IJSEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Navigation between applets through the service's APIs: another applet is asked of the main
 * process, whose start meets the SDK's checks (here its settings are refused, so it refuses);
 * navigating to itself, with no applet id, back with no applet that opened it, and a component's
 * exit refused.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigateApiTest {

    private ServiceApisManager manager;
    private IJSEngine engine;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ApiTestSupport.bindAidlService();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = ApiTestSupport.host(activity, "nav-app");
        engine = ApiTestSupport.engine(answers);
        manager = new ServiceApisManager(host, ApiTestSupport.noEvents(), host.getFinStoreConfig());
        manager.initialize();
    }

    private String call(String event, String params) throws Exception {
        // The reply count before the call; a new entry marks this call's reply.
        int before = answers.size();
        manager.invokeAsync(new Event(event, params, "1"), engine);
        // This loop idles the main looper up to 50 times and stops as soon as a reply arrives. If
        // none comes, the newest older reply is read, or get throws on an empty list.
        for (int i = 0; i < 50 && answers.size() == before; i++) {
            ShadowLooper.idleMainLooper();
        }
        // The reply is parsed by ApiTestSupport.answer, and only its errMsg is compared.
        return ApiTestSupport.answer(answers.get(answers.size() - 1)).getString("errMsg");
    }

    @Test
    public void anotherAppletIsStartedThroughTheMainProcessBehindTheSdksChecks() throws Exception {
        // The SDK's settings check (no key here) refuses the start.
        String refused = RuntimeEnvironment.getApplication().getString(R.string.fin_applet_sdk_init_fail);
        assertEquals("navigateToMiniProgram:fail " + refused,
                call("navigateToMiniProgram", "{\"appId\":\"other-app\",\"path\":\"pages/a?x=1\",\"extraData\":{\"k\":1}}"));
    }

    @Test
    public void navigationsTheCodeRulesOutAreRefused() throws Exception {
        // The appId equals the host's own "nav-app". The expected text has two spaces before
        // "myself" and is matched exactly.
        assertEquals("navigateToMiniProgram:fail can not navigate to  myself", call("navigateToMiniProgram", "{\"appId\":\"nav-app\"}"));
        assertEquals("navigateToMiniProgram:fail invalid appId", call("navigateToMiniProgram", "{\"path\":\"pages/a\"}"));
        // An appId alone is not enough for goToMiniProgram, which fails with "info is null".
        assertEquals("goToMiniProgram:fail info is null", call("goToMiniProgram", "{\"appId\":\"other-app\"}"));
        // This applet was not opened by another one, so there is nothing to go back to.
        assertEquals("navigateBackMiniProgram:fail not MiniProgram can navigate back", call("navigateBackMiniProgram", "{}"));
        assertEquals("exitMiniProgram:fail not supported", call("exitMiniProgram", "{}"));
    }
}
