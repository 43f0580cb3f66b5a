package com.syvonix.lib.applet.api.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.webview.IWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * downloadFile from a server on 127.0.0.1: stored whole under a temp finfile:// path with its status,
 * its progress sent to the running service.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadModuleTest {

    private final MockWebServer server = new MockWebServer();
    private FragmentActivity activity;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + server.getPort();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "download-app");
        ApiTestSupport.storeDomains(host, base);
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down after each test frees the port and drops any responses still queued.
        server.shutdown();
    }

    @Test
    public void downloadIsStoredUnderATempPath() throws Exception {
        server.enqueue(new MockResponse().setBody("file body").addHeader("Content-Type", "text/plain"));
        Answers answers = new Answers("downloadFile");
        new DownloadModule(host).invoke("downloadFile",
                new JSONObject().put("url", "http://127.0.0.1:" + server.getPort() + "/a.txt"), answers);
        // Waits up to ten seconds for the answer, idling the main looper between 20 ms sleeps.
        long deadline = System.currentTimeMillis() + 10000;
        while (answers.list.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one answer is expected; the list itself is the failure message.
        assertEquals(answers.list.toString(), 1, answers.list.size());
        assertTrue(answers.list.get(0), answers.list.get(0).startsWith("ok:"));
        // substring(3) drops the "ok:" prefix that the Answers collector puts in front of the JSON
        // result.
        JSONObject result = new JSONObject(answers.list.get(0).substring(3));
        assertEquals(200, result.getInt("statusCode"));
        String path = result.getString("tempFilePath");
        assertTrue(path, path.startsWith("finfile://"));
        File file = new File(host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), path));
        assertEquals("file body", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void progressReachesTheRunningService() throws Exception {
        ApiTestSupport.bindAidlService();
        // an applet of its own, started here
        host = ApiTestSupport.host(activity, "download-progress");
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
        // The container layout is inflated into the host's container before startApplet, so the
        // applet's views have a place to attach.
        activity.getLayoutInflater().inflate(R.layout.fin_applet_layout_container, host.getContainerLayout());
        ApiTestSupport.startApplet(activity, host, "{\"pages\":[\"pages/a/index\"]}", "pages/a/index");
        ApiTestSupport.storeDomains(host, "http://127.0.0.1:" + server.getPort());
        // The app service's first child is taken as an IWebView, and its WebView's shadow records
        // the last script evaluated in it.
        WebView service = (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();

        server.enqueue(new MockResponse().setBody("file body"));
        Answers answers = new Answers("downloadFile");
        new DownloadModule(host).invoke("downloadFile", new JSONObject().put("taskId", "t7")
                .put("url", "http://127.0.0.1:" + server.getPort() + "/a.txt"), answers);
        List<String> sent = new ArrayList<>();
        // At most 100 rounds of 20 ms. The loop stops once the answer exists and two distinct
        // onTask scripts have been seen. Only the last script is sampled each round, so scripts
        // evaluated between samples can be missed.
        for (int i = 0; i < 100 && (answers.list.isEmpty() || sent.size() < 2); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            String last = Shadows.shadowOf(service).getLastEvaluatedJavascript();
            if (last != null && last.contains("onTask") && !sent.contains(last)) {
                sent.add(last);
            }
        }
        // Only one sampled script needs to carry the event name, task t7 and progress 100.
        assertTrue(sent.toString(), sent.stream().anyMatch(js -> js.contains("\"onTaskProgressUpdate\"")
                && js.contains("\"taskId\":\"t7\"") && js.contains("\"progress\":100")));
    }
}
