/*
 * Checks that TaskScheduler repeats a task until cancelTask is called with the task's id, and that
 * no runs follow the cancel.
 */
package com.syvonix.lib.applet.service.j2v8.g;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {

    @Test
    public void repeatingTaskRunsUntilCancelledById() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        TaskScheduler scheduler = new TaskScheduler();
        // 7 is the id that cancelTask uses below.
        scheduler.scheduleRepeating(new ScheduledTask(7, 0, 10) {
            @Override
            public void run() {
                runs.incrementAndGet();
                three.countDown();
            }
        });
        three.await(2, TimeUnit.SECONDS);
        scheduler.cancelTask(7);
        int afterCancel = runs.get();
        // After 60 ms more, the count must not have grown.
        Thread.sleep(60);
        assertEquals(afterCancel, runs.get());
        // cancelAll clears any remaining tasks before the test ends.
        scheduler.cancelAll();
    }
}
