/*
 * Checks that a BitmapDrawAction passes its bitmap to onDrawBitmap only while it still holds one.
 * An anonymous subclass counts calls in a one-element array, because the inner class can only
 * capture effectively final locals. The test draws once, recycles the action, then draws again and
 * expects the count to stay at one.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapDrawActionTest {

    @Test
    public void drawsOnlyALiveBitmapAndRecyclesIt() {
        int[] drawn = {0};
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        BitmapDrawAction action = new BitmapDrawAction(bitmap) {
            @Override
            public void onDrawBitmap(Canvas canvas, Bitmap toDraw) {
                drawn[0]++;
            }

            @Override
            public void onCreate(MyPaint paint) {
            }

            @Override
            public void onPrepare(MyPaint paint) {
            }
        };
        Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // the action draws its bitmap without the paint's state: a paint with no 2D context will do
        MyPaint paint = new MyPaint(null);
        action.onDraw(canvas, paint);
        assertEquals(1, drawn[0]);

        // onRecycle recycles the bitmap and drops the reference. As a result, the second onDraw
        // has no bitmap to pass on and does not call onDrawBitmap.
        action.onRecycle();
        assertTrue(bitmap.isRecycled());
        assertNull(action.getBitmap());
        action.onDraw(canvas, paint);
        assertEquals(1, drawn[0]);
    }
}
