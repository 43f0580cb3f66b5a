/*
 * Tests CryptoApi directly against a Host whose store config points at a local StoreServer. setUp
 * writes a key and secret file into a temp folder for the server, starts it, and builds the host
 * for user u1. Each call goes through ApiTestSupport.call and yields a string where an "ok:"
 * prefix marks success, followed by the JSON result. server.requests records the store traffic,
 * which the tests use to prove caching and to prove that no request was made.
 */
package com.syvonix.lib.applet.api.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.utils.SdkCoreHolder;
import com.syvonix.storeserver.StoreServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The user's crypto key from the store (kept until it expires), the host's own interface refusing
 * one, and sm4Encrypt through the crypto core; an empty text is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoApiTest {

    /**
     * Its requests list is what the tests count to tell a store fetch from a cached answer.
     */
    private StoreServer server;
    private Host host;
    private CryptoApi api;

    @Before
    public void setUp() throws Exception {
        File folder = Files.createTempDirectory("store").toFile();
        // Gives the server the key and secret pair test-key and test-secret in sdk-keys.properties
        // inside its folder.
        Files.write(new File(folder, "sdk-keys.properties").toPath(), "test-key=test-secret\n".getBytes(StandardCharsets.UTF_8));
        server = new StoreServer(0, folder);
        server.start();
        FinStoreConfig store = ApiTestSupport.useStore(server);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "crypto-app");
        host.getFinAppInfo().setFinStoreConfig(store);
        // The user key is asked for on behalf of this user id.
        host.getFinAppConfig().setUserId("u1");
        api = new CryptoApi(host);
    }

    @After
    public void tearDown() {
        server.stop();
        // Resets the process-wide FinAppClient config so the next test starts without this one's
        // store settings.
        FinAppClient.setFinAppConfig(null);
    }

    private String call(String event, JSONObject params) throws Exception {
        return ApiTestSupport.call(api, event, params);
    }

    @Test
    public void userKeyFromTheStoreIsKeptUntilItExpires() throws Exception {
        String first = call("getLatestUserKey", new JSONObject());
        assertTrue(first, first.startsWith("ok:"));
        JSONObject key = new JSONObject(first.substring(3));
        // The key's encryptKey is 32 characters long.
        assertEquals(32, key.getString("encryptKey").length());
        assertEquals(1, server.requests.size());
        // The second call returns the identical answer while the request count stays at 1, so the
        // key came from what was kept, not from the store.
        assertEquals(first, call("getLatestUserKey", new JSONObject()));
        assertEquals(1, server.requests.size());
    }

    @Test
    public void theHostsOwnInterfaceHasNoUserKey() throws Exception {
        // With the AIDL service bound and the request type LOCAL_INTERFACE, the API refuses and
        // never reaches the store.
        ApiTestSupport.bindAidlService();
        host.getFinAppInfo().setRequestType("LOCAL_INTERFACE");
        String answer = call("getLatestUserKey", new JSONObject());
        assertTrue(answer, answer.contains("getLatestUserKey:fail -1 the local interface serves no user key"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void sm4EncryptsWithTheCryptoCore() throws Exception {
        String answer = call("sm4Encrypt", new JSONObject().put("plainText", "secret text"));
        String result = new JSONObject(answer.substring(3)).getString("result");
        // Decoding the result with the same crypto core gives back the original text, which shows
        // the round trip works.
        assertEquals("secret text", SdkCoreHolder.Companion.getInstance().decodeContentBySM(result));
        // Without plainText the call fails instead of encrypting nothing.
        assertTrue(call("sm4Encrypt", new JSONObject()).contains("sm4Encrypt:fail plainText is empty"));
    }
}
