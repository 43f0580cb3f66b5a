package com.syvonix.lib.applet.service.j2v8.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.eclipsesource.v8.V8;
import com.syvonix.lib.applet.canvas2.V8CanvasView;
import com.syvonix.lib.applet.canvas2.V8CanvasViewTest;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.service.j2v8.J2V8Support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A game's V8 executor: its work runs on the render thread of the game's canvas view, which it
 * waits for when the activity shows none yet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V8GameExecutorTest {

    @Test
    public void postedWorkWaitsForTheCanvasViewAndRunsOnItsRenderThread() throws Exception {
        FinAppHomeActivity activity = V8CanvasViewTest.open();
        // no J2V8 library on this machine: the executor is still made (the failed load is logged)
        assertFalse(J2V8Support.isLibraryReady(activity));
        V8GameExecutor executor = new V8GameExecutor(activity) {
            @Override
            public void onRuntimeCreated(V8 runtime) {
            }
        };

        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(2);
        executor.post(() -> {
            ran.add(Thread.currentThread().getName());
            done.countDown();
        });
        executor.post(() -> {
            ran.add("second");
            done.countDown();
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("ran with no canvas view", ran.isEmpty());

        V8CanvasView view = new V8CanvasView(activity);
        FrameLayout layer = V8CanvasViewTest.show(activity, view, 40, 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("Rendering", ran.get(0));
        assertEquals("second", ran.get(1));
        layer.removeView(view);
    }
}
