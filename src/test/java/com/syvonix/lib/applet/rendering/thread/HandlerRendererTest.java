/*
 * Checks three things about a started HandlerRenderer: it runs work given to runOrPost on its own
 * render thread, isOnRenderThread tells that thread from the caller's, and stop leaves it not
 * running.
 */
package com.syvonix.lib.applet.rendering.thread;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlerRendererTest {

    @Test
    public void runsPostedWorkOnItsRenderThread() throws InterruptedException {
        HandlerRenderer renderer = new HandlerRenderer();
        renderer.start();
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean onRenderThread = new AtomicBoolean();
        renderer.runOrPost(() -> {
            onRenderThread.set(renderer.isOnRenderThread());
            done.countDown();
        });
        // The latch waits up to five seconds, because the work runs on the other thread.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(onRenderThread.get());
        assertFalse(renderer.isOnRenderThread());
        renderer.stop();
        assertFalse(renderer.isRunning());
    }
}
