/*
 * Runs FavoriteManager against a StoreServer started for each test on a temp folder that holds the
 * key pair and one applet, fav-app, with FinAppClient initialised on a config pointing at that
 * server. Each call's answer lands in a Said, which await fills by pumping the main looper. listed
 * asks FinAppManager for the user's favourites, so the store's own count is checked and not just
 * the local flag. startStore must run before host, since host copies the config that startStore
 * builds.
 */
package com.syvonix.lib.applet.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppManager;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.main.host.ComponentHost;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp;
import com.syvonix.lib.applet.sdk.component.ComponentCallback;
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest;
import com.syvonix.lib.applet.store.StoreApiClient;
import com.syvonix.storeserver.StoreServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An applet made a favourite of the user at the store, listed by FinAppManager, and removed. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreServer server;
    private FinAppConfig config;

    @Before
    public void startStore() throws Exception {
        File folder = Files.createTempDirectory("store").toFile();
        // The key and secret written here are the same pair the store config below sends.
        Files.write(new File(folder, "sdk-keys.properties").toPath(), "test-key=test-secret\n".getBytes(StandardCharsets.UTF_8));
        // The folder name under applets is the applet id that host gives its FinAppInfo.
        File info = new File(folder, "applets/fav-app/info.json");
        info.getParentFile().mkdirs();
        Files.write(info.toPath(), "{\"name\":\"Fav\",\"version\":\"1.0.0\"}".getBytes(StandardCharsets.UTF_8));
        server = new StoreServer(0, folder);
        server.start();
        config = new FinAppConfig();
        // Both URLs are taken from the running server, so they are only known after start.
        config.setFinStoreConfigs(Collections.singletonList(
                new FinStoreConfig("test-key", "test-secret", server.baseUrl(), server.baseUrl(), "", "", "MD5")));
        config.setUserId("fav-user");
        // The store client singleton is reset before init on each test, as every test points it at
        // a freshly started server.
        StoreApiClient.INSTANCE.reset();
        FinAppClient.init(app, config);
    }

    @After
    public void stopStore() {
        server.stop();
    }

    private Host host(String appType) {
        // The test's config, turned to JSON, travels in the launch intent under finAppConfig.
        Intent intent = new Intent().putExtra("finAppConfig", new Gson().toJson(config));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        FinAppInfo info = new FinAppInfo();
        info.setAppId("fav-app");
        // The app type is the only thing the two tests vary.
        info.setAppType(appType);
        info.setFinStoreConfig(config.getFinStoreConfigs().get(0));
        return new ComponentHost(activity, info, false, false, null, null, "{}", "{}", new ComponentCallback() {
            @Override
            public void onContentLoaded() {
            }

            @Override
            public void onContentSizeChanged(int width, int height) {
            }

            @Override
            public void onError(int errCode, String errMsg) {
            }
        });
    }

    /**
     * Holds a callback's answer as a string, ok on success or code:message on error, so a failing
     * assertion prints what the SDK said.
     */
    private static final class Said<T> implements FinCallback<T> {
        final AtomicReference<String> said = new AtomicReference<>();
        T result;

        @Override
        public void onSuccess(T result) {
            // The result is stored before said is set, and the atomic set and get make it visible
            // to the test thread once await sees a value.
            this.result = result;
            said.set("ok");
        }

        @Override
        public void onError(int code, String error) {
            said.set(code + ":" + error);
        }

        @Override
        public void onProgress(int status, String info) {
        }
    }

    /**
     * Pumps the main looper, where answers may be posted, every 10 ms until an answer arrives or
     * 30 s pass. On timeout it returns with said still null, and the caller's comparison against
     * ok then fails.
     */
    private static <T> Said<T> await(Said<T> said) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (said.said.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return said;
    }

    private int listed() throws InterruptedException {
        Said<FavoriteAppletListResp> list = new Said<>();
        new FinAppManager(app, config).getFavoriteApplets(new FavoriteAppletListRequest(server.baseUrl(), 1, 20), list);
        assertEquals("ok", await(list).said.get());
        // A null list in the response counts as zero favourites.
        return list.result.getList() == null ? 0 : list.result.getList().size();
    }

    @Test
    public void aFavouriteIsKeptAtTheStoreListedAndRemoved() throws Exception {
        Host host = host("release");
        FavoriteManager favorites = FavoriteManager.Companion.getInstance();
        // Adding is awaited before the local flag and the store's list are read, since both depend
        // on the finished request.
        assertEquals("ok", await(addTo(favorites, host)).said.get());
        assertEquals(Boolean.TRUE, favorites.isFavorite("fav-user", "fav-app"));
        assertEquals(1, listed());

        Said<Object> removed = new Said<>();
        // Removal goes through the same host, and the store list is checked again so the removal
        // is seen on the server side as well.
        favorites.removeFavorite(host, removed);
        assertEquals("ok", await(removed).said.get());
        assertEquals(Boolean.FALSE, favorites.isFavorite("fav-user", "fav-app"));
        assertEquals(0, listed());
    }

    @Test
    public void onlyAReleaseAppletCanBeAFavourite() throws Exception {
        // Not awaited: the refusal must be delivered inside addFavorite itself, because said is
        // read at once.
        Said<Object> trial = addTo(FavoriteManager.Companion.getInstance(), host("trial"));
        // Error code -1 is the expected answer for a trial applet, and the message doubles as the
        // assertion text.
        assertTrue(trial.said.get(), trial.said.get().startsWith("-1:"));
        // No path the server received mentions favorite, so the refusal came before any request.
        assertTrue(server.requests.stream().noneMatch(p -> p.contains("favorite")));
    }

    /**
     * Starts the add and hands back the still-empty Said, leaving the caller to decide whether to
     * await it.
     */
    private static Said<Object> addTo(FavoriteManager favorites, Host host) {
        Said<Object> added = new Said<>();
        favorites.addFavorite(host, added);
        return added;
    }
}
