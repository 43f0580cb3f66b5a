/*
 * Sends real calls from an OkHttpClient to a JDK HttpServer on the loopback address at a free
 * port, with a ProfileEventListener attached. getProfile(app) then yields the listener's
 * measurements as a map. The first test checks the peer, port, protocol, estimated network type
 * and byte counts of a POST. The second test makes one unprofiled call first, so that the profiled
 * second call takes the pooled connection.
 */
package com.syvonix.lib.applet.api.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileEventListenerTest {

    @Test
    public void profileOfACallCountsItsBytesAndPeer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read fully before the answer, so all eight uploaded bytes are
            // consumed on the connection.
            exchange.getRequestBody().readAllBytes();
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            // Passing the body length, 5, makes the server send a fixed Content-Length instead of
            // chunked data.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ProfileEventListener listener = new ProfileEventListener();
            OkHttpClient client = new OkHttpClient.Builder().eventListener(listener).build();
            int port = server.getAddress().getPort();
            Request request = new Request.Builder().url("http://127.0.0.1:" + port + "/upload")
                    .post(RequestBody.create(MediaType.get("text/plain"), "12345678")).build();
            long responseHeaderBytes;
            try (Response response = client.newCall(request).execute()) {
                assertEquals("hello", response.body().string());
                // The header byte count is taken while the response is open and is used for the
                // received-byte check below.
                responseHeaderBytes = response.headers().byteCount();
            }

            Application app = RuntimeEnvironment.getApplication();
            // With no active network info, the profile's estimate_nettype is expected to be 1.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            Map<String, Object> profile = listener.getProfile(app);
            assertEquals("127.0.0.1", profile.get("peerIP"));
            assertEquals(port, profile.get("port"));
            assertEquals("http/1.1", profile.get("protocol"));
            assertEquals(1, profile.get("estimate_nettype"));
            // The received count equals the response header bytes plus the five body bytes; with
            // 80 header bytes, 85 is expected.
            assertEquals(responseHeaderBytes + 5, profile.get("receivedBytedCount"));
            assertTrue((Long) profile.get("sendBytesCount") > 8);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCallOnAPooledConnectionReportsItsRttAndTheReuse() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The first call goes through a client without the listener, so only the second call
            // is profiled.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url("http://127.0.0.1:" + server.getAddress().getPort() + "/").build();
            try (Response response = client.newCall(request).execute()) {
                assertEquals("ok", response.body().string());
            }
            // the second call takes the connection the first one left in the pool
            ProfileEventListener listener = new ProfileEventListener();
            long start = System.currentTimeMillis();
            // newBuilder shares the first client's connection pool, so this call can take the
            // connection the first one left behind.
            try (Response response = client.newBuilder().eventListener(listener).build().newCall(request).execute()) {
                assertEquals("ok", response.body().string());
            }
            long took = System.currentTimeMillis() - start;

            Map<String, Object> profile = listener.getProfile(RuntimeEnvironment.getApplication());
            // A reused connection makes no connect step, so connectStart stays 0.
            assertEquals(0L, profile.get("connectStart"));
            assertEquals(true, profile.get("socketReused"));
            long rtt = (Long) profile.get("rtt");
            // rtt is bounded by the wall time measured around the whole second call.
            assertTrue(profile.toString(), rtt >= 0 && rtt <= took);
        } finally {
            server.stop(0);
        }
    }
}
