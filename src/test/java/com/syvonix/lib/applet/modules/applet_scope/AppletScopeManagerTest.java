/*
 * Tests AppletScopeManager's grant flow for single-scope requests. A request either shows an
 * AlertDialog, whose answer reaches the callback, or grants at once when appletAutoAuthorize is
 * set in the global config. Answers are stored per app id, not per manager instance, so a new
 * manager for the same app answers from the stored status without a dialog. Scope-change listeners
 * on another manager for the same app hear the changes until they unregister. Each test uses its
 * own app id, so their stored answers stay apart.
 */
package com.syvonix.lib.applet.modules.applet_scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.host.ComponentHost;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.sdk.component.ComponentCallback;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A scope is asked of the user once and the answer kept; a refused scope stays refused; with
 * auto-authorize the chain's first node grants it without asking.
 */
@RunWith(RobolectricTestRunner.class)
public class AppletScopeManagerTest {

    private FragmentActivity activity;
    /**
     * Every value the request callbacks received, in order.
     */
    private final List<Boolean> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private Host host(String appId, boolean autoAuthorize) {
        // The config is built from JSON with only appletAutoAuthorize set and installed in
        // FinAppEnv.INSTANCE, global state that each host call replaces.
        FinAppConfig config = new Gson().fromJson("{\"appletAutoAuthorize\":" + autoAuthorize + "}", FinAppConfig.class);
        FinAppEnv.INSTANCE.setFinAppConfig(config);
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppTitle("Scope applet");
        // A ComponentHost with no-op callbacks serves as the Host that requestScope takes.
        return new ComponentHost(activity, info, false, false, null, null, "{}", "{}", new ComponentCallback() {
            @Override
            public void onContentLoaded() {
            }

            @Override
            public void onContentSizeChanged(int width, int height) {
            }

            @Override
            public void onError(int errCode, String errMsg) {
            }
        });
    }

    private void request(AppletScopeManager manager, Host host, String scope) {
        ScopeRequest request = new ScopeRequest();
        request.addScope(scope);
        // The callback is a Kotlin function, so it returns Unit.INSTANCE; idling afterwards lets
        // either the dialog or an immediate answer appear.
        manager.requestScope(host, request, granted -> {
            answers.add(granted);
            return Unit.INSTANCE;
        });
        ShadowLooper.idleMainLooper();
    }

    private void answerDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest dialog is not showing, then clicks the chosen button.
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void askedOnceThenRemembered() {
        Host host = host("scope-allow", false);
        AppletScopeManager manager = new AppletScopeManager(activity, "scope-allow");
        request(manager, host, "scope.camera");
        // Nothing is answered until the user responds to the dialog.
        assertTrue(answers.isEmpty());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(true), answers);

        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // A new manager for the same app answers true with no new dialog, so the first answer was
        // stored, not held by the first manager.
        request(new AppletScopeManager(activity, "scope-allow"), host, "scope.camera");
        assertEquals(List.of(true, true), answers);
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(AppletScopeBean.Status.ALLOW, manager.isScopeValid("scope.camera").getStatus());
        // Exactly one scope is stored for the app.
        assertEquals(1, manager.getAppletScopeList(false).size());
    }

    @Test
    public void refusedStaysRefusedAndListenersHearIt() {
        Host host = host("scope-deny", false);
        AppletScopeManager manager = new AppletScopeManager(activity, "scope-deny");
        List<String> changes = new ArrayList<>();
        AppletScopeManager listening = new AppletScopeManager(activity, "scope-deny");
        // A second manager for the same app listens, showing that change events reach listeners
        // whichever instance made the change.
        listening.registerScopeChange(bean -> changes.add(bean.getScope() + "=" + bean.getStatus()));

        request(manager, host, "scope.record");
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(false), answers);
        // Refusing gives false and notifies the listener with DISALLOW.
        assertEquals(List.of("scope.record=DISALLOW"), changes);

        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        request(manager, host, "scope.record");
        // A repeated request is refused from the stored status, with no new dialog.
        assertEquals(List.of(false, false), answers);
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        listening.unregisterScopeChange();
        manager.updateAppletScope(new AppletScopeBean("scope.record", AppletScopeBean.Status.ALLOW));
        // After unregistering, changing the scope to ALLOW adds no event.
        assertEquals(1, changes.size());
    }

    @Test
    public void autoAuthorizeGrantsWithoutAsking() {
        Host host = host("scope-auto", true);
        AppletScopeManager manager = new AppletScopeManager(activity, "scope-auto");
        request(manager, host, "scope.userLocation");
        assertEquals(List.of(true), answers);
        // No dialog was shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(AppletScopeBean.Status.ALLOW, manager.isScopeValid("scope.userLocation").getStatus());
        // A scope never requested has no record, so isScopeValid returns null.
        assertNull(manager.isScopeValid("scope.unknown"));
    }

    @Test
    public void backgroundLocationAloneGrantsNoLocation() {
        List<AppletScopeBean> scopes = List.of(
                new AppletScopeBean("scope.userLocation", AppletScopeBean.Status.DISALLOW),
                new AppletScopeBean("scope.userLocationBackground", AppletScopeBean.Status.ALLOW));
        // The combined location status is DISALLOW when foreground location is refused, even with
        // background location allowed.
        assertEquals(AppletScopeBean.Status.DISALLOW, AppletScopeBean.getCombineLocationScopeStatus(scopes));
    }
}
