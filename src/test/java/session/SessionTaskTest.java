/*
 * Tests, under Robolectric, the roles that the SessionTask constructors set up, plus the frame
 * queue of FocusLockedSession. The roles are a surface that is released or reported through a
 * callback, a worker thread that runs tasks until it is shut down, and a handler of token answers.
 * Each test builds its objects directly and checks effects it can see: the closed flag of each
 * CapturedImage, whether a Surface is still valid, results collected in lists, and the contents of
 * TokenCache.
 */
package session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import app.net.report.TokenCache;

import auth.AuthClient;

import camera.CapturedImage;
import camera.RequestCancelledException;
import camera.SurfaceResult;

import core.AeState;
import core.AfState;
import core.AwbState;
import core.CaptureResultData;

import imaging.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import metadata.CaptureMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTaskTest {
    /**
     * Builds a CapturedImage whose metadata reports the given autofocus, exposure and
     * white-balance states, stamped with the current System.nanoTime.
     */
    private static CapturedImage frame(AfState af, AeState ae, AwbState awb) {
        return new CapturedImage(new CaptureMetadata(new CaptureResultData() {
            public AfState getAfState() { return af; }
            public AeState getAeState() { return ae; }
            public AwbState getAwbState() { return awb; }
        }, System.nanoTime()));
    }

    @Test
    public void focusLockedSessionKeepsTheThreeNewestSettledFrames() {
        FocusLockedSession session = new FocusLockedSession(new HttpRequest() { });
        CapturedImage blurred = frame(AfState.SCANNING, AeState.CONVERGED, AwbState.CONVERGED);
        // A frame whose autofocus is still scanning is expected to be closed at once and never
        // queued.
        session.offerIfFocused(blurred);
        assertTrue(blurred.closed);
        assertTrue(session.isQueueEmpty());

        List<CapturedImage> settled = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Even indexes give LOCKED_FOCUSED and odd ones PASSIVE_FOCUSED, so both autofocus
            // states must count as settled for all four frames to be taken.
            CapturedImage image = frame(i % 2 == 0 ? AfState.LOCKED_FOCUSED : AfState.PASSIVE_FOCUSED, AeState.CONVERGED, AwbState.CONVERGED);
            settled.add(image);
            session.offerIfFocused(image);
        }
        // Four settled offers against a capacity of three means the fourth offer pushes out frame
        // 0.
        assertTrue(settled.get(0).closed); // the oldest is evicted and closed
        // After that eviction, frames 1, 2 and 3 remain, and takeLast is expected to return frame
        // 1, the oldest of them.
        assertSame(settled.get(1), session.takeLast());
        // The newest frame stays queued, so it must not have been closed.
        assertFalse(settled.get(3).closed);

        try {
            // Calling addEvicting directly with an already queued frame is expected to end in a
            // NullPointerException.
            session.addEvicting(settled.get(3));
            fail("frames must pass the focus check");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void surfaceRolesReleaseOrReportTheSurface() {
        SurfaceTexture texture = new SurfaceTexture(0);
        Surface surface = new Surface(texture);
        // With no callback, the texture and 0, success must release the surface, so isValid turns
        // false.
        new SessionTask(null, surface, texture, 0).onSuccess(null);
        assertFalse(surface.isValid());

        List<Object> results = new ArrayList<>();
        Surface other = new Surface(new SurfaceTexture(1));
        // The results list fills in call order: index 0 holds the success (code 0) and index 1 the
        // cancellation (code 1, carrying the same Surface).
        new SessionTask(results::add, other).onSuccess(null);
        new SessionTask(results::add, other).onFailure(new RequestCancelledException("cancelled"));
        assertEquals(0, ((SurfaceResult) results.get(0)).code);
        assertEquals(1, ((SurfaceResult) results.get(1)).code);
        assertSame(other, ((SurfaceResult) results.get(1)).surface);

        try {
            // A failure other than RequestCancelledException is expected to be rethrown as an
            // IllegalStateException that keeps the cause's message.
            new SessionTask(results::add, other).onFailure(new IllegalArgumentException("camera access failed"));
            fail("only a cancellation may end a surface session");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("camera access failed"));
        }
    }

    @Test
    public void workerRoleRunsTasksOnItsThreadUntilShutdown() throws Exception {
        // The worker is built from a thread priority and must be started before tasks are handed
        // to execute.
        SessionTask worker = new SessionTask(Thread.NORM_PRIORITY);
        worker.start();
        CountDownLatch ran = new CountDownLatch(1);
        String[] thread = new String[1];
        worker.execute(null, () -> {
            thread[0] = Thread.currentThread().getName();
            ran.countDown();
        });
        // The five-second timeout makes a task that never runs fail the test instead of hanging
        // it.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("Sqflite", thread[0]);
        worker.shutdown();
        // A second shutdown must not throw, and afterwards the field third is expected to be null.
        worker.shutdown();
        assertNull(worker.third);
    }

    @Test
    public void unicomTokenAnswerIsCachedAndPassedOn() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> answers = new ArrayList<>();
        AuthClient client = new AuthClient(app, answers::add);
        new SessionTask(client, 2, answers::add).onResult("{\"resultCode\":100,\"token\":\"t1\"}");
        // Text that is not JSON is expected to give no answer, which is why answers holds one
        // entry, not two.
        new SessionTask(client, 2, answers::add).onResult("not json");

        assertEquals(1, answers.size());
        // The accepted answer is stored whole under the key "cuPreGetToken" with 2.
        assertEquals("{\"resultCode\":100,\"token\":\"t1\"}", TokenCache.get(app, "cuPreGetToken", 2));
        // A later answer with resultCode 101 is expected to leave the cached token from the answer
        // with code 100 in place.
        new SessionTask(client, 2, answers::add).onResult("{\"resultCode\":101}");
        assertEquals("{\"resultCode\":100,\"token\":\"t1\"}", TokenCache.get(app, "cuPreGetToken", 2));
    }
}
