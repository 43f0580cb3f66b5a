package com.syvonix.lib.applet.api.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import android.webkit.WebView;
import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.webview.IWebView;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * uploadFile through the service's API manager to a server on 127.0.0.1: a file of the applet's
 * user folder sent whole as multipart with its form data, its progress sent to the running service;
 * a missing file, a file outside the applet's folders and a URL outside the upload domains refused.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadApiTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Shared by all upload calls in a test; an answer's position in the list doubles as the suffix
     * of its event id.
     */
    private final List<String> answers = new ArrayList<>();
    private String base;
    private FragmentActivity activity;
    private Host host;
    private ApisManager manager;

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "upload-app");
        ApiTestSupport.storeDomains(host, base);
        manager = ApiTestSupport.apisManager(host);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private JSONObject upload(String params) throws Exception {
        // The size before the call is both the id suffix and the index of the expected answer: for
        // a test's second call, before is 1, the id is "u1", and answers.get(1) is read.
        int before = answers.size();
        manager.invokeAsync(new Event("uploadFile", params, "u" + before), ApiTestSupport.engine(answers));
        // Up to 500 rounds of 20 ms, about ten seconds; if no answer arrives by then,
        // answers.get(before) throws.
        for (int i = 0; i < 500 && answers.size() == before; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ApiTestSupport.answer(answers.get(before));
    }

    @Test
    public void aUserFileIsUploadedWhole() throws Exception {
        File file = new File(host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), "finfile://usr/report.txt"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "report body".getBytes(StandardCharsets.UTF_8));
        // Status 201 distinguishes this answer from a default 200.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("stored"));

        JSONObject result = upload(new JSONObject().put("url", base + "/up").put("filePath", "finfile://usr/report.txt")
                .put("name", "doc").put("formData", new JSONObject().put("owner", "a1")).toString());
        assertEquals(result.toString(), 201, result.getInt("statusCode"));
        assertEquals("stored", result.getString("data"));

        // takeRequest waits up to five seconds for the upload the server recorded.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        String body = request.getBody().readUtf8();
        assertTrue(request.getHeader("Content-Type"), request.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertTrue(body, body.contains("name=\"owner\"") && body.contains("a1"));
        // The file part carries the field name "doc" and the file's last path segment as its
        // filename.
        assertTrue(body, body.contains("name=\"doc\"; filename=\"report.txt\"") && body.contains("report body"));
    }

    @Test
    public void onlyTheAppletsOwnFilesAreUploaded() throws Exception {
        // A file in the activity's own files directory, outside the applet's folders.
        File hostFile = new File(activity.getFilesDir(), "host-notes.txt");
        Files.write(hostFile.toPath(), "host notes".getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setBody("stored"));
        JSONObject refused = upload(new JSONObject().put("url", base + "/up").put("filePath", "file:" + hostFile.getAbsolutePath())
                .put("name", "doc").toString());
        // No request reached the server, so the response queued above stays unused and answers the
        // first accepted upload below.
        assertEquals(refused.toString(), 0, server.getRequestCount());
        assertTrue(refused.toString(), refused.getString("errMsg").startsWith("uploadFile:fail"));

        // a temp file named by its path on the device, and a file of the applet's package
        File temp = new File(host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), "finfile://temp/tmp_photo.jpg"));
        File packaged = new File(host.getAppConfig().getMiniAppSourcePath(host.getActivity()), "images/logo.png");
        // Both files get parent directories created and the same three-byte body.
        for (File file : new File[]{temp, packaged}) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "own".getBytes(StandardCharsets.UTF_8));
        }
        server.enqueue(new MockResponse().setBody("stored"));
        assertEquals(200, upload(new JSONObject().put("url", base + "/up").put("filePath", "file:" + temp.getAbsolutePath())
                .put("name", "doc").toString()).getInt("statusCode"));
        assertEquals(200, upload(new JSONObject().put("url", base + "/up").put("filePath", "/images/logo.png")
                .put("name", "doc").toString()).getInt("statusCode"));
    }

    @Test
    public void progressReachesTheRunningService() throws Exception {
        ApiTestSupport.bindAidlService();
        // an applet of its own, started here
        host = ApiTestSupport.host(activity, "upload-progress");
        manager = ApiTestSupport.apisManager(host);
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
        activity.getLayoutInflater().inflate(R.layout.fin_applet_layout_container, host.getContainerLayout());
        ApiTestSupport.startApplet(activity, host, "{\"pages\":[\"pages/a/index\"]}", "pages/a/index");
        ApiTestSupport.storeDomains(host, "http://127.0.0.1:" + server.getPort());
        // The app service's first child is taken as an IWebView, whose WebView's shadow records
        // the last script evaluated in it.
        WebView service = (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
        File file = new File(host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), "finfile://usr/p.txt"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "progress body".getBytes(StandardCharsets.UTF_8));
        // the answer's headers come after the progress has reached the service
        server.enqueue(new MockResponse().setBody("stored").setHeadersDelay(500, TimeUnit.MILLISECONDS));

        manager.invokeAsync(new Event("uploadFile", new JSONObject().put("url", base + "/up").put("taskId", "u9")
                .put("filePath", "finfile://usr/p.txt").put("name", "doc").toString(), "p"), ApiTestSupport.engine(answers));
        List<String> sent = new ArrayList<>();
        // Up to 250 rounds of 20 ms; the loop stops as soon as any sampled onTaskProgressUpdate
        // script carries progress 100.
        for (int i = 0; i < 250 && sent.stream().noneMatch(js -> js.contains("\"progress\":100")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            String last = shadowOf(service).getLastEvaluatedJavascript();
            if (last != null && last.contains("onTaskProgressUpdate") && !sent.contains(last)) {
                sent.add(last);
            }
        }
        assertTrue(sent.toString(), sent.stream().anyMatch(js -> js.contains("\"taskId\":\"u9\"") && js.contains("\"progress\":100")));
    }

    @Test
    public void aMissingFileAndAnOutsideUrlAreRefused() throws Exception {
        // none.txt is never written, so the file check fails the call.
        JSONObject missing = upload(new JSONObject().put("url", base + "/up").put("filePath", "finfile://usr/none.txt")
                .put("name", "doc").toString());
        assertTrue(missing.toString(), missing.getString("errMsg").startsWith("uploadFile:fail"));

        JSONObject outside = upload(new JSONObject().put("url", "http://127.0.0.2:9/up").put("filePath", "finfile://usr/none.txt")
                .put("name", "doc").toString());
        assertTrue(outside.toString(), outside.getString("errMsg").startsWith("uploadFile:fail"));
    }
}
