/*
 * Checks that the client from FinHttpManager puts each response's cookies in the jar of the applet
 * activity opened last. Each test opens FinAppHomeActivity instances through open, which records
 * them so tearDown can wait for their launch to end. It then sends requests to a local
 * MockWebServer and reads each applet's jar back through a freshly built client. Order matters:
 * open must run before the request whose cookie should go to that applet.
 */
package com.syvonix.lib.applet.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.LaunchEnd;
import com.syvonix.lib.applet.modules.ext.OkHttpExtKt;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's shared HTTP client: its requests go with the cookies of the applet shown at the time. */
@RunWith(RobolectricTestRunner.class)
public class FinHttpManagerTest {

    /**
     * Started inside the test rather than here, so each test chooses its address and port before
     * asking for URLs.
     */
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<FinAppHomeActivity> opened = new ArrayList<>();

    /**
     * Stops the server first, then waits for the launch of each activity the test opened to end.
     */
    @After
    public void tearDown() throws Exception {
        server.shutdown();
        for (FinAppHomeActivity activity : opened) {
            LaunchEnd.await(activity.getAppletContainer());
        }
    }

    /**
     * Binds the AIDL service again on every call, so each applet opened in a test has it ready.
     */
    private void open(String appId) {
        ApiTestSupport.bindAidlService();
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setFrameworkVersion("1.0.0");
        info.setFinStoreConfig(ApiTestSupport.storeConfig());
        // Records the activity so tearDown can await its launch end.
        opened.add(Robolectric.buildActivity(FinAppHomeActivity.class, ApiTestSupport.homeIntent(info)).create().get());
        // its host learns of the create (and shows the applet as the one in front) from the looper
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cookies the applet's jar holds for the URL. */
    private String cookies(String appId, HttpUrl url) {
        // Builds a separate client carrying the cookie jar for appId and asks that jar what it
        // would send to url; the list's toString gives, for example, "[who=first; path=/]".
        return OkHttpExtKt.setCookieJar(new OkHttpClient.Builder(), context, appId).build().cookieJar()
                .loadForRequest(url).toString();
    }

    @Test
    public void aSecondAppletsRequestsKeepItsOwnCookies() throws Exception {
        // Port 0 lets the system pick a free port; server.url below then points at that host and
        // port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        HttpUrl url = server.url("/lib");
        open("net-first");
        // Enqueued before the call because MockWebServer answers requests from its queue in order,
        // one response per request.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "who=first"));
        FinHttpManager.getInstance().getOkhttpClient().newCall(new Request.Builder().url(url).build()).execute().close();
        open("net-second");
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "who=second"));
        FinHttpManager.getInstance().getOkhttpClient().newCall(new Request.Builder().url(url).build()).execute().close();

        // "path=/" appears because the Set-Cookie had no path and "/lib" lies directly under the
        // root, so the cookie's default path is "/".
        assertEquals("[who=first; path=/]", cookies("net-first", url));
        assertEquals("[who=second; path=/]", cookies("net-second", url));
    }
}
