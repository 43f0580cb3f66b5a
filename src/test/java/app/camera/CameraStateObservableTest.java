package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import app.core.StateObserver;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CameraCaptureAdapter's live-data observable (kind 6): observers and fetches of a camera state. */
@RunWith(RobolectricTestRunner.class)
public class CameraStateObservableTest {
    @Test
    public void observersAreToldEachValueOnceUntilRemoved() {
        CameraCaptureAdapter observable = new CameraCaptureAdapter(6, null);
        List<Object> seen = new ArrayList<>();
        StateObserver observer = seen::add;
        observable.registerCallback(observer, Runnable::run);
        observable.registerCallback(observer, Runnable::run); // replaces the first registration
        shadowOf(Looper.getMainLooper()).idle();
        ((MutableLiveData<Object>) observable.primary).setValue("OPEN");
        assertEquals(1, seen.size());
        assertEquals("OPEN", seen.get(0));

        observable.unregisterCallback(observer);
        shadowOf(Looper.getMainLooper()).idle();
        ((MutableLiveData<Object>) observable.primary).setValue("CLOSED");
        assertEquals(1, seen.size());
    }

    @Test
    public void aFetchGivesTheCurrentValueAndFailsBeforeAnyValue() throws Exception {
        CameraCaptureAdapter observable = new CameraCaptureAdapter(6, null);
        ListenableFuture early = observable.createFuture();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            early.get();
            fail("no value yet");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
        ((MutableLiveData<Object>) observable.primary).setValue("OPEN");
        ListenableFuture fetched = observable.createFuture();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OPEN", fetched.get());
    }
}
