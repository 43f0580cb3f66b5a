/*
 * Checks how FinRequestManager merges requests that share a key. Only the first starts a request
 * and the others wait. A success reaches every waiter, while a failure either hands the next
 * waiter to a retry action or fails all waiters. The manager is the shared INSTANCE, so each test
 * uses its own key.
 */
package com.syvonix.lib.applet.request;

import static org.junit.Assert.assertEquals;

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class FinRequestManagerTest {
    private final List<String> log = new ArrayList<>();
    /**
     * How many times the manager ran the start action, that is, how many real requests began.
     */
    private int started;

    private FinRequest<String> finRequest(String key, String name) {
        return new FinRequest<>(key, new Request.Builder().url("http://127.0.0.1/" + key).build(), new FinSimpleCallback<String>() {
            @Override
            public void onSuccess(String result) {
                log.add(name + ":" + result);
            }

            @Override
            public void onError(int code, String error) {
                log.add(name + ":" + code);
            }
        });
    }

    private void request(FinRequest<String> finRequest) {
        // The start action runs only for the first request of a key that has none in flight.
        FinRequestManager.INSTANCE.requestWithoutDuplicate(finRequest, () -> {
            started++;
            return Unit.INSTANCE;
        });
    }

    @Test
    public void twoCallsForOneKeyMakeOneRequestAndBothGetItsResult() {
        FinRequest<String> first = finRequest("info", "first");
        request(first);
        request(finRequest("info", "second"));
        assertEquals(1, started);

        FinRequestManager.INSTANCE.onRequestWithoutDuplicateSuccess(first, "ok", 0);
        // Both waiters get the one result, in the order they asked.
        assertEquals(Arrays.asList("first:ok", "second:ok"), log);

        // the key is free again: a later call starts a new request
        request(finRequest("info", "third"));
        assertEquals(2, started);
    }

    @Test
    public void failureWithRetryStartsNextWaiterAndWithoutRetryFailsEachWaiter() {
        FinRequest<String> a = finRequest("k", "a");
        FinRequest<String> b = finRequest("k", "b");
        request(a);
        request(b);
        request(finRequest("k", "c"));

        List<FinRequest<?>> retried = new ArrayList<>();
        // With a retry action, only the failed request hears of the failure, b is handed to the
        // retry, and c keeps waiting.
        FinRequestManager.INSTANCE.onRequestWithoutDuplicateFailure(500, "down", a, next -> {
            retried.add(next);
            return Unit.INSTANCE;
        });
        assertEquals(Arrays.asList(b), retried);
        assertEquals(Arrays.asList("a:500"), log);

        FinRequestManager.INSTANCE.onRequestWithoutDuplicateFailure(501, "down", b, null);
        // Without a retry action, b and every request still waiting on its key fail with the same
        // code.
        assertEquals(Arrays.asList("a:500", "b:501", "c:501"), log);
    }
}
