package app.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.lifecycle.Observer;
import androidx.lifecycle.b0_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

@RunWith(RobolectricTestRunner.class)
public class SerialExecutorTest {
    @Test
    public void runsTasksOneAfterAnotherInOneDrain() {
        List<Runnable> drains = new ArrayList<>();
        SerialExecutor executor = new SerialExecutor(drains::add);
        List<String> ran = new ArrayList<>();
        executor.execute(() -> ran.add("a"));
        executor.execute(() -> {
            throw new IllegalStateException("b fails");
        });
        executor.execute(() -> ran.add("c"));
        assertEquals(1, drains.size());
        assertTrue(ran.isEmpty());
        drains.get(0).run();
        assertEquals(Arrays.asList("a", "c"), ran);
        // the drain left the executor idle: the next task schedules a new drain
        executor.execute(() -> ran.add("d"));
        assertEquals(2, drains.size());
        drains.get(1).run();
        assertEquals(Arrays.asList("a", "c", "d"), ran);
    }

    @Test
    public void aRefusedHandOffDropsTheTaskAndThrows() {
        SerialExecutor executor = new SerialExecutor(r -> {
            throw new RejectedExecutionException("closed");
        });
        try {
            executor.execute(() -> { });
            fail();
        } catch (RejectedExecutionException expected) {
        }
        assertTrue(executor.queue.isEmpty());
    }

    @Test
    public void onlyTheLatestPostedValueIsSet() {
        b0_2 data = new b0_2() {
            {
                postValue("first");
                postValue("second");
            }
        };
        List<Object> seen = new ArrayList<>();
        data.observeForever((Observer<Object>) seen::add);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("second"), seen);
    }
}
