/*
 * Runs the getSuperviseInfo API on a Robolectric activity and checks its answers, which the
 * Answers collector records as strings starting "ok:" or "fail:". call builds the activity from
 * the intent it is given, so each test sets the SDK settings through that intent's "finAppConfig"
 * extra. It then invokes the API once and returns the collected answers.
 */
package com.syvonix.lib.applet.api.supervise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** getSuperviseInfo answers the device's facts, unless the SDK settings disable it. */
@RunWith(RobolectricTestRunner.class)
public class SuperviseInfoApiTest {

    private Answers call(Intent intent) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        SuperviseInfoApi api = new SuperviseInfoApi(ApiTestSupport.host(activity, "supervise-app"));
        Answers answers = new Answers("getSuperviseInfo");
        api.invoke("getSuperviseInfo", new JSONObject(), answers);
        return answers;
    }

    @Test
    public void answersDeviceFacts() throws Exception {
        Answers answers = call(new Intent());
        String answer = answers.list.get(0);
        assertTrue(answer, answer.startsWith("ok:"));
        // substring(3) strips the "ok:" prefix so that the rest parses as the info JSON.
        JSONObject info = new JSONObject(answer.substring(3));
        assertEquals(Build.VERSION.RELEASE, info.getString("systemVersion"));
        assertEquals("com.yhkj.ixy", info.getString("bundleId"));
    }

    @Test
    public void refusedWhenDisabledInSettings() {
        // The settings go in as a JSON string under "finAppConfig". disableGetSuperviseInfo set to
        // true should turn the call into a failure that names getSuperviseInfo.
        Intent intent = new Intent().putExtra("finAppConfig", "{\"disableGetSuperviseInfo\":true}");
        String answer = call(intent).list.get(0);
        assertTrue(answer, answer.startsWith("fail:") && answer.contains("getSuperviseInfo"));
    }
}
