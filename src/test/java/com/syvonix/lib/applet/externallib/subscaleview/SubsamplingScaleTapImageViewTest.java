/*
 * Checks that the tap listener fires once across two presses at the same point that differ only in
 * length, 100 ms against 300 ms, so the single expected tap rests on press duration alone.
 */
package com.syvonix.lib.applet.externallib.subscaleview;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubsamplingScaleTapImageViewTest {

    /**
     * A field rather than a local, because the listener lambda cannot assign to a local variable.
     */
    private int taps;

    @Test
    public void onlyAShortPressIsATap() {
        SubsamplingScaleTapImageView view = new SubsamplingScaleTapImageView(RuntimeEnvironment.getApplication());
        view.setOnTapListener(() -> taps++);
        // Arguments are down time then event time: this pair spans 1000 to 1100 ms, and the next
        // pair spans 1000 to 1300 ms.
        view.onTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.onTouchEvent(MotionEvent.obtain(1000, 1100, MotionEvent.ACTION_UP, 10, 10, 0));
        view.onTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.onTouchEvent(MotionEvent.obtain(1000, 1300, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(1, taps);
    }
}
