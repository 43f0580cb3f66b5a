/*
 * Robolectric tests, run with native graphics, that place a V8CanvasView in a home activity and
 * check it end to end. The helpers put the view into a frame layer and force a fixed 100 by 100
 * layout. They also build draw calls as JSON and pass a style key through the script binder the
 * way a script assignment would. Two tests send drawing and style writes by canvas id, idle the
 * main looper, and then read pixels, layout params and bitmap sizes back. The third test logs
 * render-thread lifecycle callbacks and queued tasks into a synchronized list and compares their
 * order.
 */
package com.syvonix.lib.applet.canvas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.canvas.FinCanvasManager;
import com.syvonix.lib.applet.canvas.v8.binder.V8ObjectBinder;
import com.syvonix.lib.applet.canvas2.render.listener.RenderLifecycleListener;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.page.components.canvas.CanvasManagerTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A game's V8 canvas view in its home activity: it draws the game's calls for its id on its bitmap,
 * follows the sizes the script writes to its style, and runs queued work on its render thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V8CanvasViewTest {

    /**
     * Wraps the view in a new FrameLayout at the given size in pixels and makes that layer the
     * activity's content. It then drains the main looper so posted work runs, and lays the layer
     * out. Callers keep the returned layer so they can lay it out again or detach the view, which
     * is how the lifecycle test gets the surface and thread torn down.
     */
    public static FrameLayout show(FinAppHomeActivity activity, View view, int width, int height) {
        FrameLayout layer = new FrameLayout(activity);
        layer.addView(view, new FrameLayout.LayoutParams(width, height));
        activity.setContentView(layer);
        shadowOf(Looper.getMainLooper()).idle();
        layout(layer);
        return layer;
    }

    /**
     * Measures and lays out the layer at exactly 100 by 100 pixels, so a child with a MATCH_PARENT
     * dimension comes out at 100; the size test relies on this for the bitmap height it expects.
     */
    private static void layout(View layer) {
        layer.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layer.layout(0, 0, 100, 100);
    }

    /**
     * Builds one draw action with the method name and its arguments, in order, in a JSON array;
     * for example call("fillRect", 0, 0, 4, 4) gives method fillRect with data [0,0,4,4].
     */
    private static JSONObject call(String method, Object... data) throws Exception {
        JSONArray args = new JSONArray();
        for (Object d : data) {
            args.put(d);
        }
        return new JSONObject().put("method", method).put("data", args);
    }

    /** The Java side of the script's `canvas.<style>.<key> = value`. */
    private static void scriptWrites(Object binding, String key, Object value) {
        // Finds the field by its Java name among those the binder exposes for the binding's class
        // and hands the value to the binder's write path. A key with no bound field fails the test
        // instead of passing silently.
        for (Field field : V8ObjectBinder.boundFields(binding.getClass())) {
            if (field.getName().equals(key)) {
                V8ObjectBinder.onScriptWrite(binding, field, value);
                return;
            }
        }
        fail("no bound field " + key);
    }

    @Test
    public void drawsTheGamesCallsAndTakesTheSizeItsStyleIsGiven() throws Exception {
        // The view is tied to the canvas manager by its id, so execute calls addressed to "screen"
        // reach this view.
        FinAppHomeActivity activity = CanvasManagerTest.open();
        V8CanvasView view = new V8CanvasView(activity);
        view.setCanvasId("screen");
        FrameLayout layer = show(activity, view, 40, 40);

        JSONArray actions = new JSONArray()
                .put(call("fillStyle", "#00ff00"))
                .put(call("fillRect", 0, 0, 4, 4));
        // A draw through the manager returns null here. Afterwards pixel 1,1 lies inside the 4 by
        // 4 green fill, and pixel 30,30 outside it is still transparent.
        assertNull(FinCanvasManager.getInstance(activity)
                .execute("screen", new JSONObject().put("method", "draw").put("actions", actions)));
        // Style lengths in px are scaled by display density, so 20px becomes round(20 × density)
        // layout pixels; at density 1.5 that would be 30.
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(Color.GREEN, view.getBitmap().getPixel(1, 1));
        assertEquals(Color.TRANSPARENT, view.getBitmap().getPixel(30, 30));

        scriptWrites(view.getStyle(), "width", "20px");
        // The test idles the main looper before reading the params, giving any work the style
        // write posted a chance to run.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        assertEquals(Math.round(20 * density), params.width);
        // Only the written dimension changes: the height stays at the 40 pixels set by show, and
        // the style returns the string exactly as written.
        assertEquals(40, params.height);
        assertEquals("20px", view.getStyle().getWidth());

        // "auto" turns the height into MATCH_PARENT. After the 100 by 100 layer is laid out again,
        // the bitmap follows the view: round(20 × density) wide by 100 high.
        scriptWrites(view.getStyle(), "height", "auto");
        shadowOf(Looper.getMainLooper()).idle();
        layout(layer);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        assertEquals(Math.round(20 * density), view.getBitmap().getWidth());
        assertEquals(100, view.getBitmap().getHeight());

        // its id is set once
        try {
            // A second id is refused with IllegalArgumentException, and the first id is kept.
            view.setCanvasId("other");
            fail("the canvas id was changed");
        } catch (IllegalArgumentException expected) {
            assertEquals("screen", view.getCanvasId());
        }
        layer.removeView(view);
    }

    @Test
    public void aWidthAndAHeightWrittenOneAfterTheOtherBothTakeHold() throws Exception {
        FinAppHomeActivity activity = CanvasManagerTest.open();
        V8CanvasView view = new V8CanvasView(activity);
        view.setCanvasId("both");
        FrameLayout layer = show(activity, view, 40, 40);
        float density = activity.getResources().getDisplayMetrics().density;

        // Two writes back to back with a single idle after both: the second must not overwrite the
        // first, so with density d the params end at round(20d) by round(30d).
        scriptWrites(view.getStyle(), "width", "20px");
        scriptWrites(view.getStyle(), "height", "30px");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Math.round(20 * density), view.getLayoutParams().width);
        assertEquals(Math.round(30 * density), view.getLayoutParams().height);
        layer.removeView(view);
    }

    @Test
    public void renderThreadTellsItsListenersAndRunsQueuedWorkInOrder() throws Exception {
        FinAppHomeActivity activity = CanvasManagerTest.open();
        V8CanvasView view = new V8CanvasView(activity);
        // Callbacks and tasks run off the test thread, so the log is a synchronized list and the
        // test waits on latches rather than on timing.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch surface = new CountDownLatch(1);
        // The listener and both tasks are registered before the view is attached, so the view has
        // to hold them until its render thread exists.
        view.addLifecycleListener(new Recorder("early", events, surface));
        // The first task records whether it ran off the main looper, and the expected log requires
        // true.
        view.queueEvent(() -> events.add("task1 " + (Looper.myLooper() != Looper.getMainLooper())));
        view.queueEvent(() -> events.add("task2"));
        FrameLayout layer = show(activity, view, 40, 40);
        assertTrue(surface.await(5, TimeUnit.SECONDS));

        // a listener added once thread and surface exist is told of both, once
        CountDownLatch late = new CountDownLatch(1);
        // A listener added after both already exist gets onThreadCreated and onSurfaceCreated
        // replayed to it, which the log shows as "late thread" then "late surface".
        view.addLifecycleListener(new Recorder("late", events, late));
        assertTrue(late.await(5, TimeUnit.SECONDS));

        // Counts down on both teardown callbacks, so the wait ends only once the surface and the
        // thread are both reported gone.
        CountDownLatch gone = new CountDownLatch(2);
        view.addLifecycleListener(new RenderLifecycleListener() {
            public void onThreadCreated() { }
            public void onSurfaceCreated() { }
            public void onSurfaceDestroyed() { gone.countDown(); }
            public void onThreadDestroyed() { gone.countDown(); }
        });
        layer.removeView(view);
        assertTrue(gone.await(5, TimeUnit.SECONDS));
        // Copies the log before comparing it. Early's thread callback comes before the queued
        // tasks, which run in queue order before any surface callback. On teardown every listener
        // hears of the surface going, in registration order, before any hears of the thread going.
        List<String> seen = new ArrayList<>(events);
        assertEquals(List.of("early thread", "task1 true", "task2", "early surface",
                "late thread", "late surface", "early surface gone", "late surface gone",
                "early thread gone", "late thread gone"), seen);
    }

    /**
     * Logs each callback as its name plus the event, and counts its latch down only on surface
     * creation, which is the moment the test waits for.
     */
    private static final class Recorder implements RenderLifecycleListener {
        private final String name;
        private final List<String> events;
        private final CountDownLatch surface;

        Recorder(String name, List<String> events, CountDownLatch surface) {
            this.name = name;
            this.events = events;
            this.surface = surface;
        }

        public void onThreadCreated() {
            events.add(name + " thread");
        }

        public void onSurfaceCreated() {
            events.add(name + " surface");
            surface.countDown();
        }

        public void onSurfaceDestroyed() {
            events.add(name + " surface gone");
        }

        public void onThreadDestroyed() {
            events.add(name + " thread gone");
        }
    }
}
