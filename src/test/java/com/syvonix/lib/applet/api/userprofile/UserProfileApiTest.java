/*
 * Each ask parses a FinAppConfig from JSON and sets it on both FinAppEnv and FinAppClient. It
 * binds the test AIDL service, builds an activity carrying the same JSON as its finAppConfig
 * extra, and invokes getUserProfile. The API answers only after a dialog, so ask presses a chosen
 * button and then idles the main looper until an answer arrives. The config names the handler by
 * its fully qualified class name under getUserProfileHandlerClass, and "{}" names none.
 */
package com.syvonix.lib.applet.api.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * getUserProfile asks the user every time: a refusal fails with auth deny; a grant is answered by
 * the host app's user-profile handler (through the SDK's service), or as unimplemented without one.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileApiTest {

    /** The host app's handler, as its configuration names it. */
    public static class Profiles implements IUserProfileHandler {
        /**
         * Echoes the appId it was given, so the test can see that the applet's info reached the
         * handler. A JSONException is passed to onError.
         */
        @Override
        public void getUserProfileWithAppletInfo(Context context, FinAppInfo finAppInfo, UserProfileCallback callback) {
            try {
                callback.onSuccess(new JSONObject().put("nickName", "Ann").put("appId", finAppInfo.getAppId()));
            } catch (Exception e) {
                callback.onError(e.getMessage());
            }
        }
    }

    @After
    public void tearDown() {
        // FinAppClient's config is static. Clearing it keeps one test's handler class from leaking
        // into the next; FinAppEnv is set again on every ask.
        FinAppClient.setFinAppConfig(null);
    }

    private Answers ask(String configJson, int button) {
        FinAppConfig config = new Gson().fromJson(configJson, FinAppConfig.class);
        FinAppEnv.INSTANCE.setFinAppConfig(config);
        FinAppClient.setFinAppConfig(config);
        ApiTestSupport.bindAidlService();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class,
                new Intent().putExtra("finAppConfig", configJson)).setup().get();
        UserProfileApi api = new UserProfileApi(ApiTestSupport.host(activity, "profile-app"));
        Answers answers = new Answers("getUserProfile");
        api.invoke("getUserProfile", new JSONObject(), answers);
        // Idling first lets the permission dialog be shown before it is fetched as the latest
        // AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // button is DialogInterface.BUTTON_POSITIVE to grant or BUTTON_NEGATIVE to refuse.
        dialog.getButton(button).performClick();
        // A grant may be answered later, through the service, so the loop idles up to 100 times
        // and stops at the first answer.
        for (int i = 0; i < 100 && answers.list.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers;
    }

    @Test
    public void grantedProfileComesFromTheHostsHandler() {
        String config = "{\"getUserProfileHandlerClass\":\"" + Profiles.class.getName() + "\"}";
        Answers answers = ask(config, DialogInterface.BUTTON_POSITIVE);
        // "profile-app" is the host's applet id, passed through to the handler and back into the
        // answer.
        assertEquals("ok:{\"nickName\":\"Ann\",\"appId\":\"profile-app\"}", answers.list.get(0));
    }

    @Test
    public void refusalAndMissingHandler() {
        String config = "{\"getUserProfileHandlerClass\":\"" + Profiles.class.getName() + "\"}";
        // The handler is configured here, so the failure comes only from the refusal.
        assertTrue(ask(config, DialogInterface.BUTTON_NEGATIVE).list.get(0).contains("getUserProfile:fail auth deny"));
        // The second ask builds a fresh activity and dialog. With no handler class configured, a
        // grant fails as unimplemented.
        assertTrue(ask("{}", DialogInterface.BUTTON_POSITIVE).list.get(0).contains("getUserProfile:fail unimplemented"));
    }
}
