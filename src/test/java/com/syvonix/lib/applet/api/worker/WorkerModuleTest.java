/*
 * Runs worker events through ServiceApisManager.invokeAsync with a test JS engine that appends
 * each answer string to answers, so answers are in callback order. A worker is looked up through
 * WorkerManager by host and worker id. Its page is taken from the lazy delegate field, and the
 * test plays the browser by calling the page's onPageFinished itself. That call is what releases
 * the createWorker answer and any messages queued before it.
 */
package com.syvonix.lib.applet.api.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ServiceApisManager;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.service.IJSEngine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Workers through the service's APIs: createWorker loads the applet's script in a worker page and
 * answers once it is loaded, a message posted before then reaches the worker afterwards,
 * terminateWorker drops it; calls naming no worker or no script refused.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerModuleTest {

    private Host host;
    private ServiceApisManager manager;
    private IJSEngine engine;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "worker-app");
        engine = ApiTestSupport.engine(answers);
        // noEvents supplies the events sink, and initialize must run before any invokeAsync.
        manager = new ServiceApisManager(host, ApiTestSupport.noEvents(), host.getFinStoreConfig());
        manager.initialize();
    }

    private void call(String event, String params) {
        // Every call uses the same callback id, "1". The tests tell answers apart by order and
        // event name.
        manager.invokeAsync(new Event(event, params, "1"), engine);
    }

    /** The worker's page, as the browser that loads it sees it. */
    private static Worker.WorkerWebView pageOf(Worker worker) throws Exception {
        // Reads the worker's lazy delegate and forces its value, which yields the worker's page
        // object.
        Field field = Worker.class.getDeclaredField("webView$delegate");
        field.setAccessible(true);
        return (Worker.WorkerWebView) ((Lazy<?>) field.get(worker)).getValue();
    }

    @Test
    public void aWorkerRunsTheAppletsScriptAndGetsItsMessages() throws Exception {
        call("createWorker", "{\"workerId\":5,\"source\":\"workers/index.js\"}");
        // The message is posted before the page has loaded. It is answered ok at once, while
        // createWorker still has no answer, so only one answer exists so far.
        call("postWorkerMessage", "{\"workerId\":5,\"msg\":\"early\"}");
        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).contains("postWorkerMessage:ok"));

        Worker worker = WorkerManager.WorkerManagerProvider.get(host).get(5);
        Worker.WorkerWebView page = pageOf(worker);
        WebView webView = (WebView) page.getWebView();
        // The worker page is loaded as HTML data whose script tag points at the createWorker
        // source path.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("src=\"workers/index.js\""));

        // Finishing the load and idling the main looper runs the posted work. createWorker is
        // answered second, and the early message is then delivered through
        // subscribeHandler('onWorkerMessage', ...).
        page.getWebViewClient().onPageFinished(page, "about:blank");
        ShadowLooper.idleMainLooper();
        assertTrue(answers.toString(), answers.get(1).contains("createWorker:ok"));
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("subscribeHandler('onWorkerMessage', {\"msg\":\"early\"})"));

        call("terminateWorker", "{\"workerId\":5}");
        assertTrue(answers.get(2), answers.get(2).contains("terminateWorker:ok"));
        // After termination the manager no longer holds id 5, and the worker's WebView has been
        // destroyed.
        assertNull(WorkerManager.WorkerManagerProvider.get(host).get(5));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void callsWithoutAWorkerOrScriptAreRefused() throws Exception {
        // This createWorker has a workerId but no source, and it fails with "param invalid:fail".
        // Worker 9 was never created. terminateWorker names no id at all.
        call("createWorker", "{\"workerId\":1}");
        call("postWorkerMessage", "{\"workerId\":9,\"msg\":\"x\"}");
        call("terminateWorker", "{}");
        assertEquals(3, answers.size());
        assertEquals("param invalid:fail", ApiTestSupport.answer(answers.get(0)).getString("errMsg"));
        assertEquals("postWorkerMessage:fail worker not exist", ApiTestSupport.answer(answers.get(1)).getString("errMsg"));
        assertTrue(answers.get(2), answers.get(2).contains("fail"));
    }
}
