/*
 * Launches applets through their container activity against a local StoreServer whose files the
 * test writes into a temporary folder, then waits on the main looper for the stored record or a
 * FailureState. The @Before step writes the key file, framework and demo applet before starting
 * the server, and useStore returns the store config that start() puts into each applet's info.
 * Assertions check which paths the server saw, what the applet store kept, the failure page, and
 * how the info's domain list bounds requests.
 */
package com.syvonix.lib.applet.main.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.network.RequestApi;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.state.AppletStateManager;
import com.syvonix.lib.applet.main.state2.FailureState;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.store.FinAppletType;
import com.syvonix.storeserver.StoreServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * An applet with no stored copy loads from the store: its info, framework and package, then its stored record;
 * the domains its info lists bound its requests.
 */
@RunWith(RobolectricTestRunner.class)
public class InitialLoadStateTest {

    /**
     * The Robolectric application, whose SDK stores outlive each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;
    private StoreServer server;
    private FinStoreConfig storeConfig;

    @Before
    public void startStore() throws Exception {
        // The folder is the server's root; requests for these files show under a "/files/" prefix,
        // as the assertions check.
        folder = Files.createTempDirectory("store").toFile();
        write("sdk-keys.properties", "test-key=test-secret\n".getBytes(StandardCharsets.UTF_8));
        write("framework/1.0.0.zip", ApiTestSupport.zip("service.html", "<html></html>"));
        write("applets/demo/demo.zip", ApiTestSupport.zip("app-service.js", "service"));
        // info.json names the zip in its own folder through "file"; it lists no framework version.
        write("applets/demo/info.json", "{\"name\":\"Demo\",\"version\":\"1.0.0\",\"file\":\"demo.zip\",\"appletType\":\"release\"}"
                .getBytes(StandardCharsets.UTF_8));
        server = new StoreServer(0, folder);
        server.start();
        // Store config pointing at this server, used by start() for every launch.
        storeConfig = ApiTestSupport.useStore(server);
    }

    @After
    public void stopStore() {
        server.stop();
        // The launched applets' use is recorded in the SDK's stores, which outlive the test.
        StoreManager.Companion.getOrCreateInstance(app, true).getUsedAppletStore().clearDefault();
    }

    @Test
    public void startedAppletIsFetchedFromTheStoreAndStored() throws Exception {
        AppHost host = start("demo");
        AppletStateManager states = host.getAppletEvents().getFinAppletStateManager();

        FinApplet[] stored = new FinApplet[1];
        // The condition stores the lookup in a one-element array because a lambda cannot assign a
        // local; it also stops on FailureState so a failed load does not wait out the helper.
        ApiTestSupport.awaitMain(() -> (stored[0] = StoreManager.Companion.getOrCreateInstance(app, true).getAppletStore()
                .getApplet("demo", FinAppletType.RELEASE)) != null || states.getCurrentState() instanceof FailureState);
        // Runs any work still posted to the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // On failure the message carries the loading page's texts and every request path.
        assertNotNull("failed: " + texts(host.getLoadingPage()) + server.requests, stored[0]);
        assertTrue(server.requests.contains("/files/applets/demo/demo.zip"));
        assertTrue(server.requests.contains("/files/framework/1.0.0.zip"));
        // The stored record names the framework 1.0.0, the one whose zip was fetched.
        assertEquals("1.0.0", stored[0].getFrameworkVersion());
        assertTrue(new File(stored[0].getPath()).isFile());
    }

    @Test
    public void appletTheStoreDoesNotKnowFailsOnItsFailurePage() throws Exception {
        // "nope" has no folder under applets, so its info is not found; the launch fails with no
        // "/files/" request and shows the failure layout.
        AppHost host = start("nope");
        AppletStateManager states = host.getAppletEvents().getFinAppletStateManager();

        ApiTestSupport.awaitMain(() -> states.getCurrentState() instanceof FailureState);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, host.getLoadingPage().getFailureLayout().getVisibility());
        assertTrue(server.requests.stream().noneMatch(path -> path.startsWith("/files/")));
    }

    @Test
    public void theStoresDomainListBoundsTheLaunchedAppletsRequests() throws Exception {
        // These files are written after the server started; the launch below still finds them.
        write("applets/bounded/bounded.zip", ApiTestSupport.zip("app-service.js", "service"));
        // The domain list holds only the server's own base URL.
        write("applets/bounded/info.json", ("{\"name\":\"Bounded\",\"version\":\"1.0.0\",\"file\":\"bounded.zip\","
                + "\"appletType\":\"release\",\"whiteListDomains\":[\"" + server.baseUrl() + "\"]}").getBytes(StandardCharsets.UTF_8));
        AppHost host = start("bounded");
        AppletStateManager states = host.getAppletEvents().getFinAppletStateManager();
        // Waits until the runtime domain is set from the info, or until the load fails.
        ApiTestSupport.awaitMain(() -> host.getFinAppInfo().getAppRuntimeDomain() != null || states.getCurrentState() instanceof FailureState);

        RequestApi api = new RequestApi(host);
        ApiTestSupport.Answers answers = new ApiTestSupport.Answers("request");
        api.invoke("request", new JSONObject().put("url", server.baseUrl() + "/files/applets/bounded/bounded.zip"), answers);
        api.invoke("request", new JSONObject().put("url", "http://127.0.0.2:9/x"), answers);
        ApiTestSupport.awaitMain(() -> answers.list.size() == 2);
        String answered = String.join("|", answers.list);
        assertTrue(answered, answered.contains("\"statusCode\":200"));
        assertTrue(answered, answered.contains("url not in domain list"));
    }

    /** Opens the applet's container activity as the SDK's start does; its cold start begins the load. */
    private AppHost start(String appId) {
        // The AIDL service is bound before the activity opens.
        ApiTestSupport.bindAidlService();
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppType("release");
        info.setFinStoreConfig(storeConfig);
        // The info travels as Gson JSON under EXTRA_FIN_APP_INFO.
        Intent intent = new Intent(app, FinAppHomeActivity.class)
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info));
        // setup() runs create, start and resume; the activity's container is the AppHost under
        // test.
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        return (AppHost) activity.getAppletContainer();
    }

    /**
     * Collects TextView texts depth-first, each followed by '|'; a group holding TextViews "A" and
     * "B" gives "A|B|", and other views add nothing.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('|');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Creates any missing parent folders before writing the bytes.
     */
    private void write(String path, byte[] content) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }
}
