/*
 * Robolectric tests of a Host's API-event queue, of how its context writes launch facts into the
 * shared AppletProcessManager record, of the AIDL server's close handling, and of API calls made
 * directly or from another process. AppletProcessManager.INSTANCE is a singleton whose records
 * outlive each test and are looked up by app id, so each test uses its own app id. Route events
 * record what they handle into the per-instance handled list, which the queue tests then compare
 * in order.
 */
package com.syvonix.lib.applet.main.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.ipc.AppletProcessInfo;
import com.syvonix.lib.applet.ipc.AppletProcessManager;
import com.syvonix.lib.applet.ipc.FinAppAIDLService;
import com.syvonix.lib.applet.ipc.IFinAppAidlServer;
import com.syvonix.lib.applet.ipc.IFinAppCallback;
import com.syvonix.lib.applet.ipc.IpcCallbacks;
import com.syvonix.lib.applet.main.event.FinAppletApiEvent;
import com.syvonix.lib.applet.main.event.FinAppletApiEventHandler;
import com.syvonix.lib.applet.main.event2.EventHandler.EventHandleStatus;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

    /**
     * JUnit makes a new instance for each test, so this starts empty; each route handler appends
     * "name:key", and the assertions show key() gives the path passed to route().
     */
    private final List<String> handled = new ArrayList<>();

    /**
     * Runs a real FragmentActivity through create, start and resume before the support helper
     * wraps it in a host for the given app id.
     */
    private Host host(String appId) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        return ApiTestSupport.host(activity, appId);
    }

    /**
     * Builds an event whose handler records it and answers the given status, which decides whether
     * the queue waits or moves on.
     */
    private FinAppletApiEvent route(String name, String path, boolean priority, EventHandleStatus status) {
        return new FinAppletApiEvent(name, path, priority, true, new FinAppletApiEventHandler() {
            @Override
            public EventHandleStatus handle(FinAppletApiEvent event) {
                handled.add(event.name() + ":" + event.key());
                return status;
            }
        });
    }

    @Test
    public void aRouteEventHoldsTheQueueUntilItsPageIsReady() {
        Host host = host("route-app");
        List<Boolean> dropped = new ArrayList<>();
        // WAIT_FOR_CANCEL holds the queue, so the following non-priority navigateTo is never
        // handled and its callback gets true: handled stays ["appLaunch:pages/index"] and dropped
        // becomes [true].
        host.dispatchApiEvent(route("appLaunch", "pages/index", true, EventHandleStatus.WAIT_FOR_CANCEL), null);
        host.dispatchApiEvent(route("navigateTo", "pages/a", false, EventHandleStatus.HANDLE_NEXT_EVENT), d -> {
            dropped.add(d);
            return null;
        });
        assertEquals(List.of("appLaunch:pages/index"), handled);
        assertEquals(List.of(true), dropped);
        assertFalse(host.isPageReady());

        // Reporting the held route's page ready releases the queue; reLaunch is then handled at
        // once and its callback is not called, so dropped stays [true].
        host.onPageReady("pages/index");
        assertTrue(host.isPageReady());
        host.dispatchApiEvent(route("reLaunch", "pages/b", false, EventHandleStatus.HANDLE_NEXT_EVENT), d -> {
            dropped.add(d);
            return null;
        });
        assertEquals(List.of("appLaunch:pages/index", "reLaunch:pages/b"), handled);
        assertEquals(List.of(true), dropped);
    }

    @Test
    public void launchFactsOfTheContextReachOnlyThisHostsProcessRecord() {
        Host host = host("context-app");
        // The record carries this host's id, so setting the open time on the context reaches it:
        // 4242 replaces 1.
        AppletProcessManager.INSTANCE.onAppCreate(record(host.getHostId(), "context-app", 1L));
        host.getFinContext().setAppOpenTime(4242L);
        assertEquals(4242L, AppletProcessManager.INSTANCE.getProcessInfo("context-app").appOpenTime);

        // The record is replaced by one from "another-host" with open time 7; the context's next
        // update must leave it alone, so appOpenTime stays 7 and asyncInit stays false.
        AppletProcessManager.INSTANCE.onAppCreate(record("another-host", "context-app", 7L));
        host.getFinContext().setRunningBackgroundTasks(true);
        AppletProcessInfo kept = AppletProcessManager.INSTANCE.getProcessInfo("context-app");
        assertEquals(7L, kept.appOpenTime);
        assertFalse(kept.asyncInit);
    }

    @Test
    public void closingFromTheCapsuleDropsTheRunningRecordAndNoAnimationsAreSet() throws Exception {
        AppletProcessManager.INSTANCE.onAppCreate(record("h", "closed-app", 1L));
        // Binds the real service through Robolectric and calls it through the AIDL interface, as a
        // client process would.
        IBinder binder = Robolectric.setupService(FinAppAIDLService.class).onBind(new Intent());
        IFinAppAidlServer server = IFinAppAidlServer.Stub.asInterface(binder);

        // The capsule's close button removes the record for that app id, and the server offers no
        // transition animation.
        server.onNavigationBarCloseButtonClicked("closed-app");
        assertNull(AppletProcessManager.INSTANCE.getProcessInfo("closed-app"));
        assertNull(server.getActivityTransitionAnim());
    }

    @Test
    public void anotherProcessCallingAnApiBeforeTheLaunchIsRefused() {
        // The host is never started, so the call fails with code -1 and a message naming the API;
        // onSuccess is never reached.
        Host host = host("api-app");
        List<String> answers = new ArrayList<>();
        host.callApi("getSystemInfoSync", null, new FinSimpleCallback<String>() {
            @Override
            public void onSuccess(String result) {
                answers.add("ok:" + result);
            }

            @Override
            public void onError(int code, String message) {
                answers.add(code + ":" + message);
            }
        });
        assertEquals(List.of("-1:getSystemInfoSync:fail applet not launched"), answers);
    }

    /** An API called from another process through the host's AIDL callback gets the data the call carries. */
    @Test
    public void anotherProcessCallingAnApiHandsItsDataToIt() throws Exception {
        // The AIDL service is bound before the host is made.
        ApiTestSupport.bindAidlService();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = ApiTestSupport.host(activity, "data-app");
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
        // Puts the container layout inside the host's container view before the start, which shows
        // the first page named in the app config.
        activity.getLayoutInflater().inflate(R.layout.fin_applet_layout_container, host.getContainerLayout());
        ApiTestSupport.startApplet(activity, host, "{\"pages\":[\"pages/a/index\"]}", "pages/a/index");
        // A Kotlin property declared "by lazy" is stored in a field named after it with
        // "$delegate"; getValue() creates the callback on first read.
        Field field = HostBase.class.getDeclaredField("finAppCallback$delegate");
        field.setAccessible(true);
        IFinAppCallback aidl = (IFinAppCallback) ((Lazy<?>) field.get(host)).getValue();
        List<String> answers = new ArrayList<>();
        IpcCallbacks.Stub answer = IpcCallbacks.wrap(new IpcCallbacks.Callback() {
            @Override
            public void onSuccess(String result) {
                answers.add(result);
            }

            @Override
            public void onFailure(int code, String message) {
                answers.add(code + ":" + message);
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        });
        // Stands for the calling process; only its app id matches the host's applet.
        AppletProcessInfo process = record("h", "data-app", 1L);

        // Writes then reads the same file through the callback; both answers have arrived by the
        // next assertion, the first reporting "writeFileSync:ok", the second carrying data "teal".
        aidl.invokeApi(process, "writeFileSync", "{\"filePath\":\"finfile://usr/colour.txt\",\"data\":\"teal\"}", answer);
        aidl.invokeApi(process, "readFileSync", "{\"filePath\":\"finfile://usr/colour.txt\",\"encoding\":\"utf8\"}", answer);
        assertEquals(answers.toString(), 2, answers.size());
        assertTrue(answers.get(0), answers.get(0).contains("writeFileSync:ok"));
        assertEquals("teal", new JSONObject(answers.get(1)).getString("data"));
    }

    /**
     * Only the host id, app id and open time vary; every other field of the record is fixed for
     * all tests.
     */
    private static AppletProcessInfo record(String hostId, String appId, long openTime) {
        return new AppletProcessInfo(1, 2, hostId, "", appId, "release", "1.0.0", "", "store", "1.0",
                true, false, "", false, openTime);
    }
}
