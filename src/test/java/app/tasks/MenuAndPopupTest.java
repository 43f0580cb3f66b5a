/*
 * Checks ToolbarMenuHost and PopupShowTask against a proxy Window.Callback that logs panel
 * callbacks into calls as "method featureId". The prepare field is what every boolean callback
 * returns, so a test can flip it to make a panel refuse preparation. PopupShowTask takes a
 * WindowDelegate and an int. With 0 it rebuilds the invalidated panels and clears the invalidation
 * flags. With 1 it shows the action-mode popup, and fades it in when a sub decor is installed and
 * laid out.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.yhkj.ixy.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuAndPopupTest {
    final List<String> calls = new ArrayList<>();
    /**
     * Returned by each boolean panel callback; false makes onPreparePanel refuse.
     */
    boolean prepare = true;
    /**
     * Wrapped in AppTheme so that appcompat widgets such as Toolbar find their theme attributes.
     */
    final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** A window callback that records panel calls as "name featureId" and adds one item on create. */
    final Window.Callback windowCallback = (Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                // Every other Window.Callback method returns null from the proxy, and a proxy
                // throws when null comes back for a primitive return type.
                if (!method.getName().matches("onCreatePanelMenu|onPreparePanel|onMenuOpened|onPanelClosed")) return null;
                calls.add(method.getName() + " " + args[0]);
                // The one added item is the menu content that the second test counts as size 1.
                if (method.getName().equals("onCreatePanelMenu")) ((Menu) args[1]).add("Scan");
                return method.getReturnType() == boolean.class ? prepare : null;
            });

    @Test
    public void menuModeChangeOpensThePanelOnlyWhenPrepared() {
        ToolbarMenuHost host = new ToolbarMenuHost(new Toolbar(context), windowCallback);
        MenuBuilder menu = (MenuBuilder) host.getMenu();
        menu.changeMenuMode();
        // Feature 108 is appcompat's support action-bar panel; it is only opened after preparing
        // panel 0 returned true.
        assertEquals(List.of("onPreparePanel 0", "onMenuOpened 108"), calls);
        calls.clear();
        prepare = false;
        menu.changeMenuMode();
        // With prepare false, the flow stops after onPreparePanel and the menu is not opened.
        assertEquals(List.of("onPreparePanel 0"), calls);
    }

    @Test
    public void invalidatedPanelsAreRebuiltAndFlagsCleared() {
        WindowDelegate delegate = new WindowDelegate(context, windowCallback);
        // 4096 is 1 << 12, which is what 1 << 108 gives for an int because shifts use the count
        // mod 32, so both feature 0 and feature 108 are marked invalid.
        delegate.invalidatedFeatures = 1 | 4096;
        delegate.invalidatePosted = true;
        new PopupShowTask(delegate, 0).run();
        assertEquals(List.of("onCreatePanelMenu 0", "onPreparePanel 0", "onCreatePanelMenu 108", "onPreparePanel 108"), calls);
        // Feature 108's rebuilt menu holds the one item added in onCreatePanelMenu.
        assertEquals(1, delegate.panelMenus.get(108).size());
        assertEquals(0, delegate.invalidatedFeatures);
        assertEquals(false, delegate.invalidatePosted);
    }

    @Test
    public void actionModePopupIsShownAndFadedInOverALaidOutDecor() {
        WindowDelegate delegate = new WindowDelegate(context, windowCallback);
        delegate.actionModeView = new TextView(context);
        delegate.actionModeView.setVisibility(View.INVISIBLE);
        delegate.actionModePopup = new PopupWindow(delegate.actionModeView);
        // With no sub decor installed, the popup shows and the view becomes visible at once, with
        // no fade animator.
        new PopupShowTask(delegate, 1).run();
        assertTrue(delegate.actionModePopup.isShowing());
        assertEquals(View.VISIBLE, delegate.actionModeView.getVisibility());
        assertNull(delegate.fadeAnimator);

        delegate.actionModePopup.dismiss();
        // A sub decor laid out to 100x100 sends the next show down the fade path, which starts the
        // alpha at 0.
        delegate.subDecorInstalled = true;
        delegate.subDecor = new View(context);
        delegate.subDecor.layout(0, 0, 100, 100);
        new PopupShowTask(delegate, 1).run();
        assertEquals(0f, delegate.actionModeView.getAlpha(), 0f);
        assertTrue(delegate.fadeAnimator != null);
        // A second of looper time runs the fade to alpha 1, after which fadeAnimator is back to
        // null.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1f, delegate.actionModeView.getAlpha(), 0f);
        assertNull(delegate.fadeAnimator);
    }
}
