/*
 * Runs ManageAppletApi against a local StoreServer whose content folder holds one applet. setUp
 * writes a key file and an info.json with a release and a gray version, then starts the server. It
 * points the host's store config at the server with the same key and secret and builds the API on
 * that host. One test sets a user id and reads the applet list and versions. The other leaves the
 * user unset and expects both calls to fail without the server seeing a request.
 */
package com.syvonix.lib.applet.api.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.host.Host;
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

/** The applets a user manages and an applet's versions, from the store server; a call with no user fails. */
@RunWith(RobolectricTestRunner.class)
public class ManageAppletApiTest {

    private StoreServer server;
    private Host host;
    private ManageAppletApi api;

    @Before
    public void setUp() throws Exception {
        // A fresh temp folder per test is the store's content root: sdk-keys.properties at the top
        // and applets/<appId>/info.json below.
        File folder = Files.createTempDirectory("store").toFile();
        // This key and secret pair is the same one given to the FinStoreConfig in setUp.
        Files.write(new File(folder, "sdk-keys.properties").toPath(), "test-key=test-secret\n".getBytes(StandardCharsets.UTF_8));
        File applet = new File(folder, "applets/app1");
        applet.mkdirs();
        // The applet is named "One", with release version 1.2.0 and gray version 1.3.0; the
        // versions call is expected to return both.
        Files.write(new File(applet, "info.json").toPath(),
                "{\"name\":\"One\",\"version\":\"1.2.0\",\"gray\":{\"version\":\"1.3.0\"}}".getBytes(StandardCharsets.UTF_8));
        // server.baseUrl() supplies the address for the store config, so the port given here is
        // not repeated anywhere.
        server = new StoreServer(0, folder);
        server.start();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "app1");
        host.getFinAppInfo().setFinStoreConfig(new FinStoreConfig("test-key", "test-secret", server.baseUrl(),
                server.baseUrl(), "/api/v1/mop/", "", "MD5"));
        api = new ManageAppletApi(host);
    }

    @After
    public void tearDown() {
        // Stopping here pairs with the start in setUp, since every test builds its own server.
        server.stop();
    }

    /**
     * Returns the reply as a string starting "ok:" or "fail:", which the asserts check.
     */
    private String call(String event, JSONObject params) throws Exception {
        return ApiTestSupport.call(api, event, params);
    }

    @Test
    public void listAndVersionsFromTheStore() throws Exception {
        host.getFinAppConfig().setUserId("u1");
        String list = call("manageAppletGetList", new JSONObject());
        assertTrue(list, list.startsWith("ok:"));
        // substring(3) strips "ok:". The list sits two levels down, under data and then data
        // again.
        JSONObject data = new JSONObject(list.substring(3)).getJSONObject("data").getJSONObject("data");
        assertEquals("One", data.getJSONArray("list").getJSONObject(0).getString("name"));

        String versions = call("manageAppletGetVersions", new JSONObject().put("appId", "app1"));
        assertTrue(versions, versions.contains("\"1.2.0\"") && versions.contains("\"1.3.0\""));
        // An appId with no folder under applets answers fail.
        String unknown = call("manageAppletGetVersions", new JSONObject().put("appId", "nope"));
        assertTrue(unknown, unknown.startsWith("fail:"));
    }

    @Test
    public void noUserNoList() throws Exception {
        // No user id is set on the app config in this test.
        Answers answers = new Answers("manageAppletGetList");
        api.invoke("manageAppletGetList", new JSONObject(), answers);
        api.invoke("manageAppletGetVersions", new JSONObject().put("appId", "app1"), answers);
        assertEquals("[fail:null, fail:null]", answers.list.toString());
        // With no user, both calls fail before anything is sent to the store server.
        assertTrue(server.requests.isEmpty());
    }
}
