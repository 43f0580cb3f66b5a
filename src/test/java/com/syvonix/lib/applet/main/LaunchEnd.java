package com.syvonix.lib.applet.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.state2.FailureState;

import java.time.Duration;

/**
 * An applet opened in its container starts its launch, which asks a store that no test runs there
 * and fails some time later, off the main thread. A test that opened one waits for that failure,
 * so that none of it runs on into the next test.
 */
public final class LaunchEnd {

    private LaunchEnd() {
    }

    public static void await(Host host) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!(host.getAppletEvents().getFinAppletStateManager().getCurrentState() instanceof FailureState)
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
