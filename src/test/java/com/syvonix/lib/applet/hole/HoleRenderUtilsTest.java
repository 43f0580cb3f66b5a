/*
 * Builds a two-level view tree and checks the order in which getAllChildViews returns TextViews,
 * and which hole-render tags isSupportHoleRender accepts.
 */
package com.syvonix.lib.applet.hole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HoleRenderUtilsTest {

    @Test
    public void findsHoleViewsLevelByLevelAndAcceptsOnlyHoleTypes() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        LinearLayout group = new LinearLayout(context);
        TextView deep = new TextView(context);
        TextView shallow = new TextView(context);
        group.addView(deep);
        root.addView(group);
        // The tree is root holding group and then shallow, with deep inside group, so a
        // depth-first walk would meet deep first.
        root.addView(shallow);
        deep.setTag(R.id.fin_can_hole_render_type, "videoHole");
        shallow.setTag(R.id.fin_can_hole_render_type, "mapHole");

        List<android.view.View> found = HoleRenderUtils.INSTANCE.getAllChildViews(root, TextView.class);
        assertEquals(2, found.size());
        // shallow comes before deep, so views are gathered level by level rather than in the order
        // a nested walk or insertion would give.
        assertSame(shallow, found.get(0));
        assertSame(deep, found.get(1));

        assertTrue(HoleRenderUtils.INSTANCE.isSupportHoleRender(deep));
        // Only the videoHole tag is accepted here: mapHole is refused, and so is group, which has
        // no tag.
        assertFalse(HoleRenderUtils.INSTANCE.isSupportHoleRender(shallow));
        assertFalse(HoleRenderUtils.INSTANCE.isSupportHoleRender(group));
    }
}
