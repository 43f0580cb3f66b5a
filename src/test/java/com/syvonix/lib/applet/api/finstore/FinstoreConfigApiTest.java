/*
 * Calls getFinstoreConfig on fresh FinstoreConfigApi objects over one host twice: first while the
 * host's app info carries its test store config, then after that config is removed.
 */
package com.syvonix.lib.applet.api.finstore;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.main.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * getFinstoreConfig hands the applet the store it was started from; without one it fails.
 */
@RunWith(RobolectricTestRunner.class)
public class FinstoreConfigApiTest {

    @Test
    public void storeConfigReachesTheApplet() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = ApiTestSupport.host(activity, "store-app");
        Answers answers = new Answers("getFinstoreConfig");
        new FinstoreConfigApi(host).invoke("getFinstoreConfig", new JSONObject(), answers);
        // substring(3) drops the three-character ok: prefix of the answer entry to leave the
        // config JSON.
        JSONObject config = new JSONObject(answers.list.get(0).substring(3));
        assertEquals("http://127.0.0.1:18080", config.getString("apiServer"));

        // With the config removed from the app info, the next call fails with a null answer.
        host.getFinAppInfo().setFinStoreConfig(null);
        new FinstoreConfigApi(host).invoke("getFinstoreConfig", new JSONObject(), answers);
        assertEquals("fail:null", answers.list.get(1));
        // Each call answers exactly once, so there are two entries.
        assertEquals(2, answers.list.size());
    }
}
