/*
 * Binds one FeedbackQuestionImg into a FeedBackImageAdapter view holder inside a live activity,
 * taps it with synthetic touch events, and records which of the two callbacks fires. For a real
 * picture, two quick taps on delete reach the delete callback once, and the button becomes
 * clickable again after 500 ms. For a placeholder, delete is hidden and a tap on the image reaches
 * the open callback instead.
 */
package com.syvonix.lib.applet.modules.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeedBackImageAdapterTest {

    /**
     * Filled by the adapter's open and delete callbacks, so each test can check both the count and
     * the exact item passed through.
     */
    private final List<Object> opened = new ArrayList<>();
    private final List<Object> deleted = new ArrayList<>();

    private FeedBackImageAdapter.ImageViewHolder bind(FeedbackQuestionImg item) {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        // Each lambda returns Unit.INSTANCE because a Java lambda standing in for a Kotlin
        // function type returning Unit must return a value.
        FeedBackImageAdapter adapter = new FeedBackImageAdapter(context,
                img -> { opened.add(img); return Unit.INSTANCE; },
                img -> { deleted.add(img); return Unit.INSTANCE; });
        FeedBackImageAdapter.ImageViewHolder holder =
                adapter.onCreateViewHolder(LayoutInflater.from(context), new FrameLayout(context));
        adapter.onBindViewHolder(holder, item);
        // The holder's view is set as the activity's content, so it sits in a live window the way
        // a list row would.
        context.setContentView(holder.itemView);
        return holder;
    }

    private static void tap(View view) {
        // A DOWN then an UP at the same point, 10 ms apart, make a tap. The view posts the
        // resulting click, so idling the looper is what runs the callback.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleteTapReachesHandlerOnceUntilDelayPasses() {
        // The third argument is true for a real picture and false for the placeholder below. The
        // path does not have to exist for binding.
        FeedbackQuestionImg picture = new FeedbackQuestionImg("", "/missing/picture.png", true);
        FeedBackImageAdapter.ImageViewHolder holder = bind(picture);
        View delete = holder.getDeleteView();
        assertEquals(View.VISIBLE, delete.getVisibility());
        tap(delete);
        tap(delete);
        assertEquals(1, deleted.size());
        assertSame(picture, deleted.get(0));
        // The button turns unclickable after the first tap, which is why the second tap never
        // reaches the handler.
        assertFalse(delete.isClickable());
        // Moving the looper 500 ms ahead runs the delayed step that makes the button clickable
        // again.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(delete.isClickable());
    }

    @Test
    public void placeholderHidesDeleteAndTapOpensPicker() {
        FeedbackQuestionImg placeholder = new FeedbackQuestionImg("", "", false);
        FeedBackImageAdapter.ImageViewHolder holder = bind(placeholder);
        assertEquals(View.GONE, holder.getDeleteView().getVisibility());
        tap(holder.getImage());
        assertEquals(1, opened.size());
        assertSame(placeholder, opened.get(0));
        assertTrue(deleted.isEmpty());
    }
}
