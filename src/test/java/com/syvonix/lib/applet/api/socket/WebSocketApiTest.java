/*
 * Unlike the other API tests here, this one runs the applet startup far enough that the service
 * WebView exists, then calls through its FinJSCore JavaScript interface and reads each reply from
 * the last script evaluated in that WebView. setUp starts the WebSocket server first, because the
 * URL built from its port is what later goes into the applet's socket domains. Socket events come
 * back from the network asynchronously, so told polls until the expected event shows up.
 */
package com.syvonix.lib.applet.api.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.webview.IWebView;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An applet's WebSocket, called by its service script through the bridge, against a WebSocket
 * server on 127.0.0.1: opened, a message sent and one received, closed, each told to the service;
 * a bad close code, an unknown socket and a URL outside the socket domains refused.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketApiTest {

    /**
     * One server per test instance, shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Text frames the server received from the applet.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * The server's end of the socket, added once the upgrade completes, so the test can send from
     * the server.
     */
    private final BlockingQueue<WebSocket> serverSide = new LinkedBlockingQueue<>();
    private String url;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Port 0 gives a free port; url is built from it so the stored domain matches the socket
        // the test opens.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        url = "ws://127.0.0.1:" + server.getPort();
        ApiTestSupport.bindAidlService();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        host = ApiTestSupport.host(activity, "websocket-app");
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
        host.getFinContext().init();
        host.getFinContext().setup(false);
        host.getAppConfig().initConfig(activity, host, "{\"pages\":[\"pages/a/index\"]}");
        host.getAppletEvents().onDownloadSuccess(true);
        // Draining the main looper runs work posted during startup before the domains are stored
        // and any call is made.
        shadowOf(Looper.getMainLooper()).idle();
        ApiTestSupport.storeDomains(host, url);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private WebView serviceWebView() {
        // The first child of the app service is taken to be the IWebView running the service
        // script.
        return (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
    }

    /** Calls the SDK as the service script does; returns the answer the service got. */
    private String call(String event, String params) throws Exception {
        ((JSBridgeInvoker) shadowOf(serviceWebView()).getJavascriptInterface("FinJSCore")).invokeHandler(event, params, 9);
        // The reply is evaluated on the main thread, so the looper is drained first; the script
        // returned is the latest one, which may already be an event that followed.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(serviceWebView()).getLastEvaluatedJavascript();
    }

    /** Waits for the service to be told of the event; returns what it was told. */
    private String told(String event) throws InterruptedException {
        // Up to 250 rounds with 20 ms sleeps, about five seconds, each matching the event name as
        // a substring; the last script seen goes into the failure message.
        String last = null;
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            last = shadowOf(serviceWebView()).getLastEvaluatedJavascript();
            if (last != null && last.contains(event)) {
                return last;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + event + ", last: " + last);
    }

    @Test
    public void aSocketOpensSendsReceivesAndCloses() throws Exception {
        // The server upgrades the first request to a WebSocket; onClosing sends the client's close
        // code and reason back, so the client sees the close completed.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                serverSide.add(webSocket);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
            }
        }));
        String created = call("createSocketTask", "{\"url\":\"" + url + "/chat\",\"socketId\":\"s1\"}");
        assertTrue(created, created.contains("createSocketTask:ok"));
        assertTrue(told("onSocketOpen").contains("s1"));

        assertTrue(call("sendSocketMessage", "{\"socketId\":\"s1\",\"data\":\"hello\"}").contains("sendSocketMessage:ok"));
        assertEquals("hello", received.poll(5, TimeUnit.SECONDS));

        // poll waits up to five seconds; if the server side never opened it returns null and send
        // throws.
        serverSide.poll(5, TimeUnit.SECONDS).send("from server");
        assertTrue(told("onSocketMessage").contains("from server"));

        // The server's closing frame may come back, and be told, before the answer is read.
        String closing = call("closeSocket", "{\"socketId\":\"s1\",\"code\":3001,\"reason\":\"bye\"}");
        assertTrue(closing, closing.contains("closeSocket:ok") || closing.contains("onSocketClose"));
        String closed = told("onSocketClose");
        assertTrue(closed, closed.contains("3001") && closed.contains("bye"));
    }

    @Test
    public void badCodesUnknownSocketsAndOutsideUrlsAreRefused() throws Exception {
        String outside = call("createSocketTask", "{\"url\":\"ws://127.0.0.2:9/chat\",\"socketId\":\"s2\"}");
        assertTrue(outside, outside.contains("createSocketTask:fail"));
        // An http URL is refused even though its host is allowed.
        String notWs = call("createSocketTask", "{\"url\":\"http://127.0.0.1:9/chat\",\"socketId\":\"s2\"}");
        assertTrue(notWs, notWs.contains(":fail"));
        String unknown = call("sendSocketMessage", "{\"socketId\":\"none\",\"data\":\"x\"}");
        assertTrue(unknown, unknown.contains("does not exist"));
        String badCode = call("closeSocket", "{\"socketId\":\"none\",\"code\":2000}");
        // The socket id is also unknown, but the reply names the invalid code.
        assertTrue(badCode, badCode.contains("invalid code"));
        // No refused call reached the server.
        assertEquals(0, server.getRequestCount());
    }
}
