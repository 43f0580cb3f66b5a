package com.syvonix.lib.applet.api.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.main.host.Host;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * request to a server on 127.0.0.1: GET and POST answered with status, headers and body; a URL
 * outside the applet's request domains refused; a running request aborted through taskAbort; a
 * request forced onto the cellular network sent over the network the system hands over.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestApiTest {

    private HttpServer server;
    private String base;
    private Host host;
    private RequestApi api;
    /**
     * Lets the abort test wait until the server is handling /slow, so taskAbort reaches a request
     * that is still running.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The echo is "method body header"; a GET with no body gives two spaces, as in "GET
            // a1".
            String answer = exchange.getRequestMethod() + " " + new String(body, StandardCharsets.UTF_8)
                    + " " + exchange.getRequestHeaders().getFirst("X-Applet");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Server", "local");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.createContext("/slow", exchange -> {
            slowStarted.countDown();
            try {
                // The five-second hold keeps /slow running long enough for the abort to arrive
                // first; an interrupt only ends the wait early.
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
            // A length of -1 sends 204 with no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "request-app");
        ApiTestSupport.storeDomains(host, base);
        api = new RequestApi(host);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls every 20 ms for up to ten seconds, idling the main looper, until the list reaches
     * count. The final assert fails if it holds fewer or more.
     */
    private static void await(Answers answers, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (answers.list.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(answers.list.toString(), count, answers.list.size());
    }

    @Test
    public void getAndPostToALocalServer() throws Exception {
        Answers answers = new Answers("request");
        api.invoke("request", new JSONObject().put("url", base + "/echo").put("method", "GET")
                .put("header", new JSONObject().put("X-Applet", "a1")), answers);
        await(answers, 1);
        // substring(3) drops the "ok:" prefix of the collector's answer.
        JSONObject get = new JSONObject(answers.list.get(0).substring(3));
        assertEquals(200, get.getInt("statusCode"));
        assertEquals("GET  a1", get.getString("data"));
        // The JDK server stores header names with only the first letter upper-case, so X-Server
        // reaches the answer as X-server.
        assertEquals("local", get.getJSONObject("header").getString("X-server"));

        api.invoke("request", new JSONObject().put("url", base + "/echo").put("method", "POST")
                .put("data", "{\"n\":1}").put("header", new JSONObject().put("X-Applet", "a2")), answers);
        await(answers, 2);
        assertEquals("POST {\"n\":1} a2", new JSONObject(answers.list.get(1).substring(3)).getString("data"));
    }

    @Test
    public void aRequestForcedOntoCellularGoesOverThatNetworkOffTheMainThreadAndReleasesIt() throws Exception {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
                host.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wi-Fi is the active network, and the cellular one is up beside it.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        Network cellular = ShadowNetwork.newInstance(7);

        Answers answers = new Answers("request");
        api.invoke("request", new JSONObject().put("url", base + "/echo").put("forceCellularNetwork", true), answers);
        // Invoking the request registered a network callback with the shadow; the test takes the
        // first one registered.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        // The system hands the network over on its own thread.
        Thread system = new Thread(() -> callback.onAvailable(cellular));
        system.start();
        // join is bounded to ten seconds, so a blocked onAvailable cannot hang the test.
        system.join(10000);
        // The request's socket was bound to the cellular network exactly once.
        assertEquals(1, shadowOf(cellular).boundSocketCount());
        // The callback was unregistered once the network had been used.
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
        await(answers, 1);
        assertEquals(200, new JSONObject(answers.list.get(0).substring(3)).getInt("statusCode"));
    }

    @Test
    public void urlOutsideTheDomainListIsRefused() throws Exception {
        Answers answers = new Answers("request");
        api.invoke("request", new JSONObject().put("url", "http://127.0.0.2:9/echo"), answers);
        await(answers, 1);
        assertTrue(answers.list.get(0), answers.list.get(0).contains("request:fail url not in domain list"));
    }

    @Test
    public void runningRequestIsAborted() throws Exception {
        Answers answers = new Answers("request");
        api.invoke("request", new JSONObject().put("url", base + "/slow").put("taskId", "t1"), answers);
        // The wait goes on until the server has started handling /slow, and fails if that takes
        // more than five seconds.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // TaskAbortApi is given the same RequestApi that started task t1.
        new TaskAbortApi(host.getActivity(), api, null, null)
                .invoke("taskAbort", new JSONObject().put("type", "request").put("taskId", "t1"), answers);
        await(answers, 1);
        // The request's single answer must be a failure that mentions the abort.
        assertTrue(answers.list.get(0), answers.list.get(0).contains("fail"));
        assertTrue(answers.list.get(0), answers.list.get(0).contains("abort"));
    }
}
