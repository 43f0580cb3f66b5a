/*
 * Checks the rounded-corner geometry that ArcPath.ArcBuilder derives: the tangent points on both
 * edges, the circle's bounding box, and the arc's start and sweep angles. It does this for a
 * corner after the path's start and for one after a previous arc.
 */
package com.syvonix.lib.applet.rendering.path;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArcPathTest {
    private static final float EPS = 1e-3f;

    @Test
    public void roundedCornerTouchesBothEdgesEvenWhenTheyDifferInLength() {
        ArcPath path = new ArcPath();
        path.moveTo(0f, 0f);
        ArcPath.ArcBuilder builder = new ArcPath.ArcBuilder(path);
        // Corner at (100,0), edges of length 100 and 50, radius 10: the circle sits at (90,10).
        builder.build(100f, 0f, 100f, 50f, 10f);
        assertEquals(90f, builder.getTangentStart().x, EPS);
        assertEquals(0f, builder.getTangentStart().y, EPS);
        assertEquals(100f, builder.getTangentEnd().x, EPS);
        assertEquals(10f, builder.getTangentEnd().y, EPS);
        // Bounds start at the centre minus the radius: 90-10=80 on x and 10-10=0 on y.
        assertEquals(80f, builder.getBounds().left, EPS);
        assertEquals(0f, builder.getBounds().top, EPS);
        // From centre (90,10) to tangent start (90,0) points straight up with y growing downward,
        // so the start angle is -90; a quarter turn then reaches (100,10).
        assertEquals(-90f, builder.getStartAngle(), EPS);
        assertEquals(90f, builder.getSweepAngle(), EPS);

        // The next arc turns from where the last one ended: (100,10) down to the corner (100,50).
        path.addRoundedArc(100f, 0f, 100f, 50f, 10f);
        builder.build(100f, 50f, 0f, 50f, 10f);
        assertEquals(100f, builder.getTangentStart().x, EPS);
        assertEquals(40f, builder.getTangentStart().y, EPS);
        assertEquals(0f, builder.getStartAngle(), EPS);
        assertEquals(90f, builder.getSweepAngle(), EPS);
    }
}
