/*
 * Adds an observer to the LifecycleRegistry that getLifecycleRegistry gives for a MainActivity
 * already set up to resumed, then pauses, stops and destroys the activity. It checks that the
 * observer hears create, resume, pause and destroy in that order and that the registry's state
 * follows.
 */
package com.syvonix.lib.applet.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yhkj.ixy.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleFragmentTest {

    @Test
    public void observerFollowsTheActivityThroughItsFragment() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> events = new ArrayList<>();
        LifecycleRegistry registry = LifecycleExtKt.getLifecycleRegistry(controller.get());
        // The observer is added after the activity is resumed, yet it is expected to receive
        // create and resume, so the registry replays earlier states to a late observer.
        registry.addObserver(new LifecycleObserverAdapter() {
            @Override
            public void onCreate() {
                events.add("create");
            }

            @Override
            public void onResume() {
                events.add("resume");
            }

            @Override
            public void onPause() {
                events.add("pause");
            }

            @Override
            public void onDestroy() {
                events.add("destroy");
            }
        });
        // Runs pending main-looper work before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A second lookup for the same activity returns the same registry.
        assertSame(registry, LifecycleExtKt.getLifecycleRegistry(controller.get()));
        assertEquals(Lifecycle.State.RESUMED, registry.getCurrentState());

        // Start and stop have no override here, so only pause and destroy add to the list.
        controller.pause().stop().destroy();
        assertEquals(List.of("create", "resume", "pause", "destroy"), events);
        assertEquals(Lifecycle.State.DESTROYED, registry.getCurrentState());
    }
}
