/*
 * Checks that EventReportHandler hands reportEvent and reportApmMonitor calls to the shared event
 * recorder, and that malformed calls answer fail without recording anything. A callback registered
 * on the recorder keeps only events whose API URL is this test's own store address. The host gets
 * a store config with that address before the handler is built. Answers collects the replies,
 * which only the failed calls produce here.
 */
package com.syvonix.lib.applet.api.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.db.entity.ReportEvent;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.common.EventRecordersKt;
import com.syvonix.lib.applet.report.EventRecorder;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** reportEvent and reportApmMonitor reach the event recorder; a call without its event id or type fails. */
@RunWith(RobolectricTestRunner.class)
public class EventReportHandlerTest {

    /**
     * Events seen by the recorder callback, in the order they arrive, limited to those bound for
     * the address in this test's store config.
     */
    private final List<ReportEvent> recorded = new ArrayList<>();

    @Test
    public void eventsReachTheRecorderAndBadOnesFail() throws Exception {
        // The recorder from getEventRecorder is shared, so the callback filters on the API URL
        // rather than keeping everything it is shown.
        EventRecordersKt.getEventRecorder().registerCallback(new EventRecorder.ReportEventCallback() {
            @Override
            public boolean acceptsEvent(ReportEvent event) {
                // Seen and let pass, so that the other tests' reporting goes on as before.
                if (event.getApiUrl().equals("http://127.0.0.1:18099")) {
                    recorded.add(event);
                }
                return false;
            }

            // The send, store and handle hooks stay empty; the test only inspects events as
            // acceptsEvent sees them.
            @Override
            public void sendEvent(ReportEvent event, Function1<? super Boolean, Unit> onResult) {
            }

            @Override
            public void storeEvent(ReportEvent event) {
            }

            @Override
            public void handleEvent(ReportEvent event, Function1<? super Boolean, Unit> onResult) {
            }
        });
        // Robolectric builds and sets up a FragmentActivity for the host to run on.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = ApiTestSupport.host(activity, "report-app");
        // A store of its own: the private reporter of the usual test store does not take its events.
        host.getFinAppInfo().setFinStoreConfig(new FinStoreConfig("key", "secret", "http://127.0.0.1:18099",
                "http://127.0.0.1:18099", "/api/v1/mop/", "", "SM"));
        // The handler is built on the host whose store config now carries the address that
        // acceptsEvent filters on.
        EventReportHandler api = new EventReportHandler(host);
        Answers answers = new Answers("reportEvent");
        // eventId "buy" and data {item: book} are expected to appear in the payload as
        // "event_name":"buy" and "item":"book".
        api.invoke("reportEvent", new JSONObject("{\"eventId\":\"buy\",\"data\":{\"item\":\"book\"}}"), answers);
        api.invoke("reportApmMonitor", new JSONObject("{\"eventType\":\"ErrorType\",\"eventName\":\"crash\"}"), answers);
        // Two events are expected in call order: index 0 from reportEvent, index 1 from
        // reportApmMonitor.
        assertEquals(2, recorded.size());
        assertTrue(recorded.get(0).toString(), recorded.get(0).getPayload().contains("\"event_name\":\"buy\""));
        assertTrue(recorded.get(0).getPayload().contains("\"item\":\"book\""));
        assertTrue(recorded.get(1).toString(), recorded.get(1).getPayload().contains("crash"));
        assertTrue(answers.list.isEmpty());

        // This block makes three failing calls: reportEvent without eventId, reportApmMonitor
        // without eventName, and reportInternalEvent with empty params; each answers fail with a
        // null message.
        api.invoke("reportEvent", new JSONObject("{\"data\":{}}"), answers);
        api.invoke("reportApmMonitor", new JSONObject("{\"eventType\":\"ErrorType\"}"), answers);
        api.invoke("reportInternalEvent", new JSONObject(), answers);
        assertEquals("[fail:null, fail:null, fail:null]", answers.list.toString());
        // The count is still 2, so none of the three failed calls reached the recorder for this
        // store.
        assertEquals(2, recorded.size());
    }
}
