/*
 * Drives TraceApi's setTraceEnable through a host built on a Robolectric activity and checks both
 * its answers and the file that writeTraceEvents leaves on disk. The trace handler is held
 * statically by FinAppProcessClient, so it outlives a single test. Enabling twice is expected to
 * fail, and so is disabling while the trace is off. A handler that declines authorization keeps
 * the trace off.
 */
package com.syvonix.lib.applet.api.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.utils.StorageUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** setTraceEnable turns the trace on and off (asking the host's handler where there is one); the trace file holds the events. */
@RunWith(RobolectricTestRunner.class)
public class TraceApiTest {

    @After
    public void tearDown() {
        // Resets the static handler so that a handler set in one test cannot decide authorization
        // in a later one.
        FinAppProcessClient.setAppletTraceHandler(null);
    }

    @Test
    public void traceOnWritesItsFileAndOffTwiceFails() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = ApiTestSupport.host(activity, "trace-app");
        // The user id is part of the trace file path, and the test needs it to find the directory
        // the file lands in.
        host.getFinAppConfig().setUserId("u1");
        TraceApi api = new TraceApi(host);
        Answers answers = new Answers("setTraceEnable");
        api.invoke("setTraceEnable", new JSONObject().put("enable", true), answers);
        api.invoke("setTraceEnable", new JSONObject().put("enable", true), answers);
        assertEquals("ok:null", answers.list.get(0));
        assertTrue(answers.list.get(1), answers.list.get(1).contains("setTraceEnable:fail Already enabled"));

        api.writeTraceEvents("[{\"name\":\"tap\"}]");
        // The path is built for a placeholder file name "x" only to get its parent directory,
        // because the test does not know the real file name.
        File dir = new File(StorageUtil.getTraceFilePath(activity, host.getFinStoreConfig().getStoreName(), "trace-app", "u1", "x")).getParentFile();
        File[] files = null;
        // The file is polled for instead of read at once: up to 200 tries 10 ms apart, about 2
        // seconds, stopping at the first listing that holds any file other than "x.trace".
        for (int i = 0; i < 200 && (files == null || files.length == 0); i++) {
            Thread.sleep(10);
            files = dir.listFiles((d, name) -> !name.equals("x.trace"));
        }
        assertEquals(1, files.length);
        assertEquals("[{\"name\":\"tap\"}]", new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));

        api.invoke("setTraceEnable", new JSONObject().put("enable", false), answers);
        // Params with no "enable" key act as a disable request. Because the trace is already off,
        // this call answers "Not yet enabled".
        api.invoke("setTraceEnable", new JSONObject(), answers);
        assertEquals("ok:null", answers.list.get(2));
        assertTrue(answers.list.get(3), answers.list.get(3).contains("Not yet enabled"));
    }

    @Test
    public void theUserDecliningKeepsTheTraceOff() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TraceApi api = new TraceApi(ApiTestSupport.host(activity, "trace-app"));
        // The handler receives a callback and answers allowAuthorization(false), the way a user
        // who declines would.
        FinAppProcessClient.setAppletTraceHandler((a, appId, callback) -> callback.allowAuthorization(false));
        Answers answers = new Answers("setTraceEnable");
        api.invoke("setTraceEnable", new JSONObject().put("enable", true), answers);
        assertTrue(answers.list.get(0), answers.list.get(0).contains("declined"));
        // Disabling after the refusal fails, which shows the trace was never switched on.
        api.invoke("setTraceEnable", new JSONObject().put("enable", false), answers);
        assertTrue(answers.list.get(1), answers.list.get(1).contains("Not yet enabled"));
    }
}
