/*
 * Calls VibrateApi and SmsApi directly on a bare FragmentActivity and reads their results from an
 * Answers collector. The collector's list holds one string per callback, in call order.
 * Permissions and the vibrator are Robolectric shadows, so the vibrate test sets the VIBRATE
 * permission itself before each step. The SMS test reads the started intent back from the
 * activity's shadow.
 */
package com.syvonix.lib.applet.api.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.api.sms.SmsApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVibrator;

/**
 * vibrateShort/vibrateLong drive the device's vibrator once the permission is there, and are
 * refused without it; sendSms opens the SMS composer with the number and text.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceApisTest {

    private FragmentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void vibrateWithAndWithoutPermission() throws Exception {
        VibrateApi api = new VibrateApi(activity);
        Answers answers = new Answers("vibrateShort");
        // The permission is denied first, so the first answer is the refusal.
        Shadows.shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.VIBRATE);
        api.invoke("vibrateShort", new JSONObject(), answers);
        assertTrue(answers.list.get(0), answers.list.get(0).contains("vibrateShort:fail unauthorized"));

        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        ShadowVibrator vibrator = Shadows.shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        api.invoke("vibrateLong", new JSONObject(), answers);
        // vibrateLong runs the vibrator for 400 ms; vibrateShort with type heavy then runs it for
        // 150 ms.
        assertEquals(400L, vibrator.getMilliseconds());
        api.invoke("vibrateShort", new JSONObject().put("type", "heavy"), answers);
        assertEquals(150L, vibrator.getMilliseconds());
        // Entries 1 and 2 are the two granted calls; "ok:null" means success with no data.
        assertEquals("ok:null", answers.list.get(1));
        assertEquals("ok:null", answers.list.get(2));
    }

    @Test
    public void sendSmsOpensTheComposer() throws Exception {
        Answers answers = new Answers("sendSms");
        new SmsApi(ApiTestSupport.host(activity, "sms-app"))
                .invoke("sendSms", new JSONObject().put("phoneNumber", "10086").put("content", "hello"), answers);
        // The composer is started as an activity, so it is read as the next started intent.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The number becomes an smsto: URI, and the text travels in the sms_body extra.
        assertEquals("smsto:10086", intent.getDataString());
        assertEquals("hello", intent.getStringExtra("sms_body"));
        assertTrue(answers.list.get(0), answers.list.get(0).contains("sendSms:ok"));
    }
}
