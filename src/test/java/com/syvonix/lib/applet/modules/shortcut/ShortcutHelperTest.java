/*
 * Opens an applet in FinAppHomeActivity from a Gson-serialised FinAppInfo and config, then uses
 * the more menu's add-to-desktop item or calls ShortcutHelper.addToDesktop directly. The tests
 * read pinned shortcuts back from ShortcutManager to check the label, the UrlRouterActivity
 * target, and the link's path and apiServer query. They also follow the link through the router
 * into a new home activity carrying an error. Further cases cover the pre-Android 8 broadcast
 * route, a launcher provider that refuses reads, and a trial applet that gets no shortcut. Each
 * test stores its host in opened so the After method can wait for that launch to end.
 */
package com.syvonix.lib.applet.modules.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.LaunchEnd;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Error;
import com.syvonix.lib.applet.modules.urlrouter.UrlRouterActivity;
import com.syvonix.lib.applet.modules.shortcut.dialog.ShortcutHintDialog;
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** "Add to home screen" in the applet's more menu: a pinned shortcut that opens the applet, and the hint. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {

    @Before
    public void bindAidlService() {
        // The SDK's AIDL service is bound before any applet is opened.
        ApiTestSupport.bindAidlService();
    }

    /**
     * Host of the applet the current test opened. awaitLaunch waits on it so that launch has ended
     * before the test is done.
     */
    private Host opened;

    @After
    public void awaitLaunch() throws InterruptedException {
        LaunchEnd.await(opened);
    }

    private Host open(String appId, String appType) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppTitle("Desk applet");
        info.setAppType(appType);
        info.setFrameworkVersion("1.0.0");
        // The store addresses point at a local port. The shortcut link later carries this API
        // server as its apiServer parameter.
        info.setFinStoreConfig(new FinStoreConfig("key", "secret", "http://127.0.0.1:18080", "http://127.0.0.1:18080",
                "/api/v1/mop/", "", "SM"));
        // Info and config travel as JSON strings under these extra keys, the same form the
        // router's started intent is later checked for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_FIN_APP_INFO", new Gson().toJson(info))
                .putExtra("finAppConfig", new Gson().toJson(new FinAppConfig()));
        // Only create and start run, not resume. Idling the looper lets posted launch work run
        // before the host is read.
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().start().get();
        shadowOf(Looper.getMainLooper()).idle();
        opened = activity.getAppletContainer();
        return opened;
    }

    private static void tapAddToDesktop(Host host) {
        // The menu is created for the host and shown, so the desktop item exists and has its click
        // handler before the click.
        AbsMoreMenu menu = AbsMoreMenu.Companion.create(host);
        menu.show();
        menu.findViewById(R.id.fin_applet_more_menu_desktop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<ShortcutInfo> pinned() {
        // Pinned shortcuts are read back from the ShortcutManager system service, where the pin
        // request left them.
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
    }

    @Test
    public void theMenuItemPinsAShortcutThatOpensTheAppletAndShowsTheHint() {
        tapAddToDesktop(open("desk-app", "release"));

        // The shortcut id equals the applet id, so each test finds its own shortcut by that id.
        ShortcutInfo shortcut = pinned().stream().filter(s -> s.getId().equals("desk-app")).findFirst().get();
        assertEquals("Desk applet", shortcut.getShortLabel().toString());
        Intent opens = shortcut.getIntent();
        assertEquals("com.syvonix.lib.applet.modules.urlrouter.UrlRouterActivity", opens.getComponent().getClassName());
        // The link must name the applet id and carry a path query parameter right after it; the
        // message argument prints the link if the check fails.
        assertTrue(opens.getDataString(), opens.getDataString().contains("://applet/appid/desk-app?path="));
        ShortcutHintDialog hint = (ShortcutHintDialog) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertTrue(((TextView) hint.findViewById(R.id.tvHintContent)).getText().length() > 0);
    }

    /** A tap on the pinned shortcut: its router starts the applet through the SDK, whose SDK-key check refuses it. */
    @Test
    public void theShortcutStartsTheAppletThroughTheSdkWhichRefusesItAtTheKeyCheck() {
        tapAddToDesktop(open("desk-start", "release"));
        Intent opens = pinned().stream().filter(s -> s.getId().equals("desk-start")).findFirst().get().getIntent();
        // The link uses the ixyapplet scheme, which the resolve check below shows reaches the
        // router by itself.
        assertEquals("ixyapplet", opens.getScheme());
        Application app = RuntimeEnvironment.getApplication();
        // The link alone (as an applet opens it) reaches the router too.
        assertEquals(UrlRouterActivity.class.getName(), app.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, opens.getData()), 0).activityInfo.name);
        // Drains the application's started-activity queue, so the next read returns only what the
        // router starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the activities started before the tap
        }

        // create alone is enough: the router reads the link, starts the home activity and finishes
        // during it.
        UrlRouterActivity router = Robolectric.buildActivity(UrlRouterActivity.class, opens).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(router.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FinAppHomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("EXTRA_FIN_APP_INFO").contains("\"desk-start\""));
        // The refusal does not stop the start. It reaches the new home activity as a serialised
        // Error extra, whose code is asserted as 10000.
        assertEquals(10000, ((Error) started.getSerializableExtra("error")).getErrCode());
    }

    /** A page path with its own query reaches the router (which reads the path and store from the link) whole. */
    @Test
    public void theShortcutKeepsThePagesOwnQuery() {
        Host host = open("desk-query", "release");
        ShortcutHelper.addToDesktop((FinAppHomeActivity) host.getActivity(), host.getFinAppInfo(), "pages/detail/index?id=7&tab=2");
        shadowOf(Looper.getMainLooper()).idle();
        Intent opens = pinned().stream().filter(s -> s.getId().equals("desk-query")).findFirst().get().getIntent();
        // getQueryParameter decodes the value. The page's own ? and & must therefore have been
        // encoded in the link for the whole string to come back as path; unencoded, the & would
        // split off tab=2.
        assertEquals("pages/detail/index?id=7&tab=2", opens.getData().getQueryParameter("path"));
        assertEquals("http://127.0.0.1:18080", opens.getData().getQueryParameter("apiServer"));
    }

    /** Before Android 8 the shortcut goes to the launcher by broadcast: its link keeps the page's query too. */
    @Test
    public void onOlderAndroidTheShortcutKeepsThePagesOwnQuery() {
        Host host = open("desk-old", "release");
        Application app = RuntimeEnvironment.getApplication();
        // The legacy broadcast action. A launcher receiver is registered for it and its permission
        // is granted, so the older route sees a launcher that accepts installs.
        String installShortcut = "com.android.launcher.action.INSTALL_SHORTCUT";
        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.android.launcher";
        launcher.activityInfo.name = "com.android.launcher.InstallShortcutReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(installShortcut), launcher);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to N_MR1 so the helper takes the pre-Android 8 route. The finally
        // block restores it because the static field outlives this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            ShortcutHelper.addToDesktop((FinAppHomeActivity) host.getActivity(), host.getFinAppInfo(), "pages/detail/index?id=7&tab=2");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The install broadcast carries the shortcut's own intent as EXTRA_SHORTCUT_INTENT, and
        // its link is checked the same way as the pinned one.
        Intent install = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> installShortcut.equals(i.getAction())).findFirst().get();
        Intent opens = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("pages/detail/index?id=7&tab=2", opens.getData().getQueryParameter("path"));
    }

    /** A launcher whose favourites table only its own permission may read: the shortcut is pinned all the same. */
    @Test
    public void aLauncherTableThisAppMayNotReadStillGetsThePinRequest() {
        // Registers a launcher settings provider whose query throws SecurityException, as a
        // launcher guarding its table with its own permission would.
        ShadowContentResolver.registerProviderInternal("com.android.launcher3.settings", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                throw new SecurityException("Permission Denial: reading com.android.launcher3.LauncherProvider");
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        tapAddToDesktop(open("desk-guarded", "release"));
        assertTrue(pinned().stream().anyMatch(s -> s.getId().equals("desk-guarded")));
    }

    @Test
    public void aTrialAppletGetsNoShortcut() {
        // The appType "trial" is the only difference from the other tests, which all open
        // "release" applets.
        tapAddToDesktop(open("desk-trial", "trial"));
        assertTrue(pinned().stream().noneMatch(s -> s.getId().equals("desk-trial")));
    }
}
