/*
 * Feeds synthetic touch events to GifImageView and counts taps reported to its listener. A still
 * press of 150 ms counts, while a press that moves 290 px, or one held 250 ms, does not.
 */
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GifImageViewTest {

    private int taps;

    /**
     * Every event shares down time 1000 and y 10, so only the action, the event time and x vary.
     */
    private void touch(GifImageView view, int action, long eventTime, float x) {
        view.onTouchEvent(MotionEvent.obtain(1000, eventTime, action, x, 10, 0));
    }

    @Test
    public void shortStillPressIsATapAndMovedOrLongPressIsNot() {
        GifImageView view = new GifImageView(RuntimeEnvironment.getApplication());
        view.setOnTapListener(() -> taps++);
        touch(view, MotionEvent.ACTION_DOWN, 1000, 10);
        touch(view, MotionEvent.ACTION_UP, 1150, 10);
        assertEquals(1, taps);
        touch(view, MotionEvent.ACTION_DOWN, 1000, 10);
        touch(view, MotionEvent.ACTION_MOVE, 1050, 300);
        touch(view, MotionEvent.ACTION_UP, 1100, 10);
        touch(view, MotionEvent.ACTION_DOWN, 1000, 10);
        touch(view, MotionEvent.ACTION_UP, 1250, 10);
        assertEquals(1, taps);
    }
}
