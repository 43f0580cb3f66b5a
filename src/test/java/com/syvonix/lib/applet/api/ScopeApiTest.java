/*
 * The tests open FinAppHomeActivity for a release applet, then drive a minimal ScopeApi subclass:
 * checkScope shows the scope dialog around a given view, and dismiss with a list of scope beans
 * closes it and saves their statuses. stored() reads a status back through a fresh
 * AppletScopeManager for the same appId. This shows the answer was saved per applet and not only
 * held by the API. The AIDL service is bound before each test so the home activity's service side
 * can answer. After each test the container of the activity open() started goes to
 * LaunchEnd.await.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.LaunchEnd;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeCustomDialog;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A host app's API that asks a scope in its own dialog (ScopeApi): the dialog over the running
 * applet shows the applet's name and the API's own view; allow and deny are kept for the applet.
 */
@RunWith(RobolectricTestRunner.class)
public class ScopeApiTest {

    /** The host app's API, as it would extend ScopeApi. */
    private static final class HostScopeApi extends ScopeApi {
        /**
         * The context is the running applet's home activity, so the dialog opens over it.
         */
        HostScopeApi(Context context) {
            super(context);
        }

        @Override
        public String[] apis() {
            // A single event name is enough for ScopeApi to be built; invoke below does nothing,
            // since only checkScope and dismiss are exercised.
            return new String[]{"askCamera"};
        }

        @Override
        public void invoke(String event, JSONObject param, ICallback callback) {
        }
    }

    @Before
    public void bindAidlService() {
        ApiTestSupport.bindAidlService();
    }

    private FinAppHomeActivity opened;

    @After
    public void awaitLaunch() throws InterruptedException {
        // Each test ends by handing the opened activity's container to LaunchEnd.await.
        LaunchEnd.await(opened.getAppletContainer());
    }

    /**
     * The applet info and intent are built as the SDK's start builds them, with a store config
     * pointing at 127.0.0.1.
     */
    private FinAppHomeActivity open(String appId) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppTitle("Scoped applet");
        info.setAppType("release");
        info.setFrameworkVersion("1.0.0");
        info.setFinStoreConfig(new FinStoreConfig("key", "secret", "http://127.0.0.1:18080", "http://127.0.0.1:18080",
                "/api/v1/mop/", "", "SM"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_FIN_APP_INFO", new Gson().toJson(info))
                .putExtra("finAppConfig", new Gson().toJson(new FinAppConfig()));
        // The activity is taken through create, start and resume, so the dialog later has a
        // resumed activity to show over. The looper is then idled so posted launch work runs
        // first.
        opened = Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    private static AppletScopeBean.Status stored(Context context, String appId) {
        // A new manager instance is used, so the status read here can only be the one saved, not
        // one cached by the API.
        return new AppletScopeManager(context, appId).isScopeValid("scope.camera").getStatus();
    }

    @Test
    public void theDialogShowsTheAppletAndAllowIsKept() {
        FinAppHomeActivity activity = open("scope-allow");
        TextView text = new TextView(activity);
        text.setText("Use the camera to scan codes");
        HostScopeApi api = new HostScopeApi(activity);
        // The passed view itself is expected inside the dialog's llContentRoot, not a copy of it.
        api.checkScope(text);
        shadowOf(Looper.getMainLooper()).idle();

        AppletScopeCustomDialog dialog = (AppletScopeCustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is the applet title set in open(), "Scoped applet".
        assertEquals("Scoped applet", ((TextView) dialog.findViewById(R.id.finTvTitle)).getText().toString());
        assertSame(dialog.findViewById(R.id.llContentRoot), text.getParent());

        // An ALLOW answer is expected to both close the dialog and save ALLOW for "scope.camera"
        // under "scope-allow".
        api.dismiss(Collections.singletonList(new AppletScopeBean("scope.camera", AppletScopeBean.Status.ALLOW)));
        assertFalse(dialog.isShowing());
        assertEquals(AppletScopeBean.Status.ALLOW, stored(activity, "scope-allow"));
    }

    @Test
    public void denyIsKeptAndAnAnswerWithNoDialogOpenIsDropped() {
        FinAppHomeActivity activity = open("scope-deny");
        HostScopeApi api = new HostScopeApi(activity);
        // No dialog is open yet, so this ALLOW is expected to be dropped, leaving the saved status
        // UNSET.
        api.dismiss(Collections.singletonList(new AppletScopeBean("scope.camera", AppletScopeBean.Status.ALLOW)));
        assertEquals(AppletScopeBean.Status.UNSET, stored(activity, "scope-deny"));

        // No idle between checkScope and dismiss: the dialog opened by checkScope is enough for
        // the DISALLOW answer to be saved.
        api.checkScope(new TextView(activity));
        api.dismiss(Collections.singletonList(new AppletScopeBean("scope.camera", AppletScopeBean.Status.DISALLOW)));
        assertEquals(AppletScopeBean.Status.DISALLOW, stored(activity, "scope-deny"));
    }
}
