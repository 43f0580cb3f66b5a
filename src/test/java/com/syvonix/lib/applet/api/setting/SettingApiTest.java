/*
 * Calls SettingApi directly, with an empty FinAppConfig placed in the FinAppEnv singleton and
 * replies collected by ApiTestSupport.Answers. An authorize for an unanswered scope shows an
 * AlertDialog; click presses one of its buttons and drains the main looper so the choice is
 * handled before the next call. The first test follows a granted scope through getSetting, into
 * the AppletScopeSettingActivity that openSetting starts, and back through onActivityResult.
 */
package com.syvonix.lib.applet.api.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * authorize asks the user once; getSetting reports the answers; openSetting shows the applet's
 * scope settings, and a scope switched off there is reported when the settings page returns.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingApiTest {

    private Host host;
    private SettingApi api;

    @Before
    public void setUp() {
        // FinAppEnv.INSTANCE is a process-wide singleton, so the config is set again before each
        // test.
        FinAppEnv.INSTANCE.setFinAppConfig(new Gson().fromJson("{}", FinAppConfig.class));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "setting-app");
        api = new SettingApi(host);
    }

    /**
     * which is one of the DialogInterface.BUTTON_ constants; idling the main looper runs whatever
     * the click posted before the caller continues.
     */
    private void click(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Expects an ok answer: substring(3) drops its "ok:" prefix before the rest is parsed as JSON.
     */
    private JSONObject authSetting(Answers answers, int index) throws Exception {
        return new JSONObject(answers.list.get(index).substring(3)).getJSONObject("authSetting");
    }

    @Test
    public void authorizeThenChangeInSettings() throws Exception {
        Answers authorize = new Answers("authorize");
        api.invoke("authorize", new JSONObject().put("scope", "scope.camera"), authorize);
        click(DialogInterface.BUTTON_POSITIVE);
        // The second authorize is answered without another click; two ok answers show the user was
        // asked only once.
        api.invoke("authorize", new JSONObject().put("scope", "scope.camera"), authorize);
        assertEquals(2, authorize.list.size());
        assertTrue(authorize.list.get(0).contains("authorize:ok"));
        assertTrue(authorize.list.get(1).contains("authorize:ok"));

        Answers setting = new Answers("getSetting");
        api.invoke("getSetting", new JSONObject(), setting);
        assertTrue(authSetting(setting, 0).getBoolean("scope.camera"));

        Answers open = new Answers("openSetting");
        api.invoke("openSetting", new JSONObject(), open);
        assertEquals(1, open.started.size());
        Intent intent = open.started.get(0);
        assertEquals(AppletScopeSettingActivity.class.getName(), intent.getComponent().getClassName());

        // The screen is built from the very intent openSetting started, so it shows this applet's
        // scopes.
        AppletScopeSettingActivity screen = Robolectric.buildActivity(AppletScopeSettingActivity.class, intent).setup().get();
        // The first child of llScopes is expected to be the switch for the one granted scope.
        SwitchCompat camera = (SwitchCompat) ((android.view.ViewGroup) screen.findViewById(
                com.syvonix.lib.applet.R.id.llScopes)).getChildAt(0);
        assertEquals("scope.camera", camera.getText().toString());
        assertTrue(camera.isChecked());
        // Switching the scope off here is the change the openSetting answer must report.
        camera.setChecked(false);

        // The result code is RESULT_CANCELED and the data is null, yet openSetting still answers
        // ok: the scopes are read again rather than taken from the result.
        api.onActivityResult(1024, Activity.RESULT_CANCELED, null, open);
        assertTrue(open.list.get(0).contains("openSetting:ok"));
        assertFalse(authSetting(open, 0).getBoolean("scope.camera"));
    }

    @Test
    public void refusedAndUnknownScopes() throws Exception {
        Answers answers = new Answers("authorize");
        api.invoke("authorize", new JSONObject().put("scope", "scope.record"), answers);
        // Denying once makes the repeated request for the same scope fail without a new dialog.
        click(DialogInterface.BUTTON_NEGATIVE);
        api.invoke("authorize", new JSONObject().put("scope", "scope.record"), answers);
        // A scope name the API does not know is refused as invalid scope, without asking the user.
        api.invoke("authorize", new JSONObject().put("scope", "scope.nothing"), answers);
        assertEquals(3, answers.list.size());
        assertTrue(answers.list.get(0), answers.list.get(0).contains("authorize:fail auth deny"));
        assertTrue(answers.list.get(1), answers.list.get(1).contains("authorize:fail auth deny"));
        assertTrue(answers.list.get(2), answers.list.get(2).contains("authorize:fail invalid scope"));
    }
}
