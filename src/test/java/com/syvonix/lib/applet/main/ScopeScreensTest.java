/*
 * Stores scope states through an AppletScopeManager for "app1" and opens the scope screens through
 * IntentsKt. It checks that the screens show what is stored and that clicks write back to the same
 * store, read here through isScopeValid. It also covers screens that close at once: one opened
 * without an applet in its intent, and the about screen for an applet that is not running.
 */
package com.syvonix.lib.applet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.modules.about.AboutAppletActivity;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scope settings and "about" screens as IntentsKt opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScopeScreensTest {

    private FragmentActivity caller;
    /**
     * This manager reads and writes the same per-applet scope store that the screens use. That is
     * how the tests see a click's effect.
     */
    private AppletScopeManager scopes;

    @Before
    public void setUp() {
        caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        scopes = new AppletScopeManager(caller, "app1");
    }

    /**
     * Each call consumes the caller's next started intent.
     */
    private Intent started() {
        return shadowOf(caller).getNextStartedActivity();
    }

    @Test
    public void settingsListTheAskedScopesAndSwitchingOneStoresIt() {
        // The camera scope is stored as ALLOW before the screen opens, so the list has exactly
        // this one entry.
        scopes.updateAppletScope(new AppletScopeBean("scope.camera", AppletScopeBean.Status.ALLOW));
        IntentsKt.startAppletScopeSettingActivity(caller, "app1", "Demo");
        AppletScopeSettingActivity settings =
                Robolectric.buildActivity(AppletScopeSettingActivity.class, started()).setup().get();
        LinearLayout list = settings.findViewById(R.id.llScopes);
        assertEquals(1, list.getChildCount());
        SwitchCompat camera = (SwitchCompat) list.getChildAt(0);
        assertEquals("scope.camera", camera.getText().toString());
        assertTrue(camera.isChecked());
        // Clicking the checked switch turns it off, and the stored status becomes DISALLOW.
        camera.performClick();
        assertEquals(AppletScopeBean.Status.DISALLOW, scopes.isScopeValid("scope.camera").getStatus());
    }

    @Test
    public void settingsWithNoScopesSayItAndWithoutAnAppletClose() {
        // Nothing was stored for "app2", so the empty-list text is shown instead of switches.
        IntentsKt.startAppletScopeSettingActivity(caller, "app2", "Other");
        AppletScopeSettingActivity empty =
                Robolectric.buildActivity(AppletScopeSettingActivity.class, started()).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvEmpty).getVisibility());

        // This intent is built by hand with no extras, so the screen has no applet to show and
        // closes.
        AppletScopeSettingActivity none = Robolectric.buildActivity(AppletScopeSettingActivity.class,
                new Intent(caller, AppletScopeSettingActivity.class)).setup().get();
        assertTrue(none.isFinishing());
    }

    @Test
    public void locationChoiceSetsBothLocationScopes() {
        IntentsKt.startAppletScopeLocationSettingActivity(caller, "app1");
        AppletScopeLocationSettingActivity location =
                Robolectric.buildActivity(AppletScopeLocationSettingActivity.class, started()).setup().get();
        RadioGroup group = location.findViewById(R.id.rgLocation);
        // With no location scope stored, "disallow" is the checked choice.
        assertEquals(R.id.rbDisallow, group.getCheckedRadioButtonId());
        // Choosing "allow when using" writes both scopes. The foreground location scope becomes
        // ALLOW_WHEN_USING, and the background scope becomes DISALLOW.
        location.findViewById(R.id.rbAllowWhenUsing).performClick();
        assertEquals(AppletScopeBean.Status.ALLOW_WHEN_USING, scopes.isScopeValid("scope.userLocation").getStatus());
        assertEquals(AppletScopeBean.Status.DISALLOW, scopes.isScopeValid("scope.userLocationBackground").getStatus());
    }

    @Test
    public void aboutOfAnAppletNotRunningHereCloses() {
        IntentsKt.startAboutAppletActivity(caller, "app1");
        Intent intent = started();
        assertEquals(AboutAppletActivity.class.getName(), intent.getComponent().getClassName());
        // The intent targets the about screen. It finishes at setup because app1 is not running in
        // this process.
        assertTrue(Robolectric.buildActivity(AboutAppletActivity.class, intent).setup().get().isFinishing());
    }
}
