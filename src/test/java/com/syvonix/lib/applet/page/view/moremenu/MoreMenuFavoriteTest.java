/*
 * Launches a one-page applet from a local store and toggles its favourite state through the
 * capsule's more menu. Three views of that state are checked: the item's label, FavoriteManager's
 * answer for user-1, and the store's list as FinAppManager reads it. A second test empties the
 * user id and checks that the tap only shows a toast and the store receives no favourite request.
 */
package com.syvonix.lib.applet.page.view.moremenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppManager;
import com.syvonix.lib.applet.favorite.FavoriteManager;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp;
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest;
import com.syvonix.storeserver.StoreServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The running applet's user adds it to favourites from the capsule's "more" menu and removes it, at the store. */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuFavoriteTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreServer server;

    @After
    public void stopStore() {
        server.stop();
    }

    /**
     * Answers the service's ready step with a one-page app config, so the page and its capsule
     * exist before any menu tap.
     */
    private AppHost launch(String appId) throws Exception {
        AppHost host = ApiTestSupport.launch(appId);
        ApiTestSupport.serviceReady(host, ApiTestSupport.ONE_PAGE_APP);
        return host;
    }

    /** Taps the capsule's "more" button, then the menu's favourite item: the item's text. */
    private static String tapFavorite(AppHost host) {
        host.getFloatingView().getCapsuleView().getMoreButton().performClick();
        TextView item = host.getRootLayout().findViewById(R.id.fin_applet_more_menu_favorite);
        // The label is read before the click, so it names the action the click takes rather than
        // the state that follows it.
        String text = item.getText().toString();
        item.performClick();
        return text;
    }

    /** The applets FinAppManager lists as the SDK's user's favourites at the store. */
    private List<String> favourites() throws Exception {
        // The callback sets ids, and the method waits on the main thread until it is set. On
        // success, a null list from the store becomes an empty list, so the wait can end. On
        // error, the callback throws an AssertionError carrying the code and message.
        AtomicReference<List<String>> ids = new AtomicReference<>();
        new FinAppManager(app, FinAppClient.getFinAppConfig()).getFavoriteApplets(
                new FavoriteAppletListRequest(server.baseUrl(), 1, 20), new FinCallback<FavoriteAppletListResp>() {
                    @Override
                    public void onSuccess(FavoriteAppletListResp result) {
                        List<String> list = new ArrayList<>();
                        if (result.getList() != null) {
                            result.getList().forEach(applet -> list.add(applet.getAppId()));
                        }
                        ids.set(list);
                    }

                    @Override
                    public void onError(int code, String error) {
                        throw new AssertionError(code + ":" + error);
                    }

                    @Override
                    public void onProgress(int status, String info) {
                    }
                });
        ApiTestSupport.awaitMain(() -> ids.get() != null);
        return ids.get();
    }

    @Test
    public void theMenusFavouriteItemAddsTheAppletAtTheStoreAndRemovesIt() throws Exception {
        server = ApiTestSupport.startStore("fav-menu", "service.html", "pages/index/index.html");
        AppHost host = launch("fav-menu");
        // FavoriteManager is a shared instance. isFavorite stays null until the launch's query has
        // been answered, and after that it reads true or false.
        FavoriteManager favorites = FavoriteManager.Companion.getInstance();
        // The launch asked the store whether the applet is a favourite: not yet.
        ApiTestSupport.awaitMain(() -> favorites.isFavorite("user-1", "fav-menu") != null);

        // The label offers adding because the store answered false. After the tap, both the
        // manager's answer and the store's list must include the applet.
        assertEquals("Add to favourites", tapFavorite(host));
        ApiTestSupport.awaitMain(() -> Boolean.TRUE.equals(favorites.isFavorite("user-1", "fav-menu")));
        assertEquals(List.of("fav-menu"), favourites());

        // The label now offers removal. After the tap, the manager reads false and the store lists
        // nothing.
        assertEquals("Remove from favourites", tapFavorite(host));
        ApiTestSupport.awaitMain(() -> Boolean.FALSE.equals(favorites.isFavorite("user-1", "fav-menu")));
        assertEquals(List.of(), favourites());
    }

    @Test
    public void withoutAUserIdTheStoreIsNotAskedAndTheRefusalShows() throws Exception {
        server = ApiTestSupport.startStore("fav-nouser", "service.html", "pages/index/index.html");
        // The user id is emptied before launch, so neither the launch nor the tap has a user to
        // send.
        FinAppClient.getFinAppConfig().setUserId("");
        AppHost host = launch("fav-nouser");
        tapFavorite(host);
        ApiTestSupport.awaitMain(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("User id must not be empty!", ShadowToast.getTextOfLatestToast());
        // server.requests holds the request paths the store received. None may contain "favorite",
        // so the favourite state was never queried or changed at the store.
        assertTrue(server.requests.stream().noneMatch(path -> path.contains("favorite")));
    }
}
