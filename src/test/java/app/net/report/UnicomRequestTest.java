/*
 * Sends requests through RequestSender to a local HttpServer and reads the JSON each request hands
 * back through a blocking queue. Before each request a test sets the server's status and body. The
 * server handler records the query string, so assertions can check reqType or that nothing was
 * sent at all. startGateway points UrlConfig.baseUrl at the server's port and turns on
 * ReportConfig.nativeCipher before any request. Answer data is AES-encrypted with the key from
 * ClientKeys.sessionKey.
 */
package app.net.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import auth.AuthClient;
import report.ClientKeys;
import report.ReportConfig;
import session.SessionTask;

/** The China Unicom login's requests to a gateway on this machine, answered to the caller once. */
@RunWith(RobolectricTestRunner.class)
public class UnicomRequestTest {
    private HttpServer server;
    /**
     * The three fields are volatile because the server thread reads status and body and writes
     * query, while the test thread does the reverse.
     */
    private volatile int status = 200;
    private volatile String body;
    private volatile String query;
    /**
     * Each request polls its one answer before the next is sent, so four slots leave room to
     * spare.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no body, so a non-200 status reaches the client as headers
            // only.
            exchange.sendResponseHeaders(status, status == 200 ? bytes.length : -1);
            if (status == 200) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        UrlConfig.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        ReportConfig.nativeCipher = true;
    }

    @After
    public void stopGateway() {
        server.stop(0);
    }

    /** The request as the login's pre-token step makes it: its answer goes through SessionTask. */
    private JSONObject request(int type) throws Exception {
        AuthClient client = new AuthClient(RuntimeEnvironment.getApplication(), null);
        // SessionTask wraps the client and the type and puts the answer it receives onto results.
        RequestSender.request(RuntimeEnvironment.getApplication(), type, new SessionTask(client, type, results::add));
        // poll gives null after ten seconds with no answer, and building a JSONObject from that
        // throws, failing the test instead of hanging it.
        String result = results.poll(10, TimeUnit.SECONDS);
        return new JSONObject(result);
    }

    private static String encrypt(String plain) throws Exception {
        String key = ClientKeys.sessionKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 characters of the session key are the AES key and the next 16 the IV, so
        // the key string needs at least 32 characters.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.substring(0, 16).getBytes(), "AES"),
                new IvParameterSpec(key.substring(16, 32).getBytes()));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Test
    public void aTokenAnswerIsDecryptedWithTheSessionKey() throws Exception {
        // Only data is encrypted; code, msg and seq stay in plain text in the envelope.
        body = "{\"code\":100,\"msg\":\"ok\",\"data\":\"" + encrypt("{\"token\":\"t-1\"}") + "\",\"seq\":\"s-1\"}";
        JSONObject result = request(24);
        assertTrue(query.contains("reqType=24"));
        assertEquals(100, result.getInt("resultCode"));
        assertEquals("t-1", result.getJSONObject("resultData").getString("token"));
        assertEquals("s-1", result.getString("seq"));
        assertTrue(result.getLong("exp") > System.currentTimeMillis());
        // The decrypted answer is also cached in shared preferences under a key that ends with the
        // request type.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("cu_token_cache", 0)
                .getString("cuPreGetToken#24", "").contains("t-1"));
    }

    @Test
    public void gatewayRefusalsAndBrokenAnswersReachTheCallerWithTheirCodes() throws Exception {
        // A code other than 100 reaches the caller as resultCode, with msg as resultMsg.
        body = "{\"code\":-3,\"msg\":\"refused\",\"data\":\"\",\"seq\":\"s-2\"}";
        JSONObject refused = request(2);
        assertEquals(-3, refused.getInt("resultCode"));
        assertEquals("refused", refused.getString("resultMsg"));

        // Encrypted empty data has nothing to parse and is reported as 410002, the same code the
        // HTTP 500 gives below for type 4.
        body = "{\"code\":100,\"msg\":\"ok\",\"data\":\"" + encrypt("") + "\"}";
        assertEquals(410002, request(3).getInt("resultCode"));

        status = 500;
        assertEquals(410002, request(4).getInt("resultCode"));
        // With status still 500, type 7 gives 410009 instead, so the failure code depends on the
        // request type.
        assertEquals(410009, request(7).getInt("resultCode"));
    }

    @Test
    public void withNoDataNetworkTheRequestFailsWithoutBeingSent() throws Exception {
        // UrlConfig is static, so the finally block restores netMode 0 for the other tests.
        UrlConfig.netMode = 1;
        try {
            body = "{\"code\":100}";
            // results::add is the callback itself here, not a SessionTask.
            RequestSender.request(RuntimeEnvironment.getApplication(), 24, results::add);
            ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
                // Every registered callback is told the network is unavailable; this yields
                // 410003, and query stays null because no HTTP request was made.
                callback.onUnavailable();
            }
            JSONObject result = new JSONObject(results.poll(10, TimeUnit.SECONDS));
            assertEquals(410003, result.getInt("resultCode"));
            assertNull(query);
        } finally {
            UrlConfig.netMode = 0;
        }
    }
}
