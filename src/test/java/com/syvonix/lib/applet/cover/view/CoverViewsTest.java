package com.syvonix.lib.applet.cover.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;
import com.syvonix.lib.applet.page.components.coverview.model.Label;
import com.syvonix.lib.applet.page.components.coverview.model.Position;
import com.syvonix.lib.applet.page.components.coverview.model.Style;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Cover views placed over a page: where they sit, what they show, and their updates. */
@RunWith(RobolectricTestRunner.class)
public class CoverViewsTest {

    private static CoverParams params(Integer id, Position position, Style style, Label label) {
        return new CoverParams(id, position, style, label, null, null, null, null);
    }

    private static Label label(String text) {
        return new Label(text, "#ff0000", 14f, "bold", "center", null, null, null, null);
    }

    @Test
    public void coverViewIsPlacedAndUpdatedByItsParams() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout page = new FrameLayout(activity);
        CoverView cover = new CoverView(activity, page,
                params(3, new Position(10.0, 20.0, 100.0, 30.0, null, null), null, label("Hello")), null, null);

        assertSame(page, cover.getParent());
        assertEquals(3, cover.getTag());
        // A label's width follows the screen's density (base 2.75, at most 4% larger); its height does not.
        float labelScale = Math.min(1.04f, 1.02f * density / 2.75f);
        assertEquals(100 * labelScale * density, cover.getLayoutParams().width, 1);
        assertEquals(30 * density, cover.getLayoutParams().height, 1);
        assertEquals(10 * density, cover.getTranslationX(), 1);
        assertEquals(20 * density, cover.getTranslationY(), 1);
        TextView text = (TextView) cover.getContentView().getChildAt(0);
        assertEquals("Hello", text.getText().toString());
        assertEquals(0xffff0000, text.getCurrentTextColor());

        // An update carries only what changes: the label stays, the cover moves and hides at scale 0.
        cover.applyCoverParams(params(null, new Position(50.0, 60.0, 100.0, 30.0, null, null),
                new Style("#ffffff", null, null, null, null, 0f, 1f, null, null), null));
        assertEquals(50 * density, cover.getTranslationX(), 1);
        assertEquals("Hello", text.getText().toString());
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void nestedCoverIsPlacedRelativeToItsParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout page = new FrameLayout(activity);
        CoverView parent = new CoverView(activity, page,
                params(1, new Position(10.0, 20.0, 200.0, 100.0, null, null), null, label("")), null, null);
        CoverView child = new CoverView(activity, parent,
                params(2, new Position(15.0, 30.0, 50.0, 20.0, null, null), null, label("In")), null, null);
        assertSame(parent, child.getParent());
        assertEquals(5 * density, child.getTranslationX(), 1);
        assertEquals(10 * density, child.getTranslationY(), 1);
    }
}
