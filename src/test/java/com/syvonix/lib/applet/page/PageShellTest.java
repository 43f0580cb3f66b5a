/*
 * Checks pages inside their shell: routing, page settings from APP_JSON, package loading, text
 * editors, keyboard accessories, the bridge and scrolling. setUp builds a host on a plain
 * FragmentActivity and inflates the container layout. It then starts the applet from APP_JSON,
 * which opens page a, and creates the PageRouteApi that route calls. route and waitFor drain the
 * main looper so posted page work finishes before the assertions. The find helper collects views
 * of a given type from a subtree, and serviceWebView reaches the service's WebView for checking
 * scripts sent to it.
 */
package com.syvonix.lib.applet.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ui.PageRouteApi;
import com.syvonix.lib.applet.api.ui.PageScrollApi;
import com.syvonix.lib.applet.ipc.FinAppAIDLService;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.PageManager;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.ext.DensityUtils;
import com.syvonix.lib.applet.page.keyboardaccessory.KeyboardAccessoryView;
import com.syvonix.lib.applet.page.keyboardaccessory.KeyboardDismissLayout;
import com.syvonix.lib.applet.page.view.PageContainer;
import com.syvonix.lib.applet.page.view.TabBar;
import com.syvonix.lib.applet.webview.IWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** An applet's pages in their shell: routes, the page's settings, package loading, editors and accessories. */
@RunWith(RobolectricTestRunner.class)
public class PageShellTest {

    /**
     * Page b adds its own title and enables pull-down refresh, while page a takes the app's "Home"
     * title and red background. The tab bar lists a and c, and c is not in pages.
     */
    private static final String APP_JSON = "{\"pages\":[\"pages/a/index\",\"pages/b/index\"],"
            + "\"window\":{\"navigationBarTitleText\":\"Home\",\"backgroundColor\":\"#ff0000\"},"
            + "\"page\":{\"pages/b/index\":{\"window\":{\"navigationBarTitleText\":\"Second\",\"enablePullDownRefresh\":true}}},"
            + "\"tabBar\":{\"list\":[{\"pagePath\":\"pages/a/index\",\"text\":\"A\"},{\"pagePath\":\"pages/c/index\",\"text\":\"C\"}]}}";

    private FragmentActivity activity;
    private Host host;
    private PageRouteApi routes;

    /**
     * Order matters: the container layout must be inflated into the host before startApplet opens
     * the first page into it.
     */
    @Before
    public void setUp() throws Exception {
        ApiTestSupport.bindAidlService();
        activity = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        host = ApiTestSupport.host(activity, "a1");
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
        activity.getLayoutInflater().inflate(R.layout.fin_applet_layout_container, host.getContainerLayout());
        // The applet is downloaded: the loader starts it (its APIs and service).
        ApiTestSupport.startApplet(activity, host, APP_JSON, "pages/a/index");
        // The route API drives reLaunch, navigateTo, navigateBack, redirectTo and switchTab in
        // these tests.
        routes = new PageRouteApi(host);
    }

    /**
     * Answers collects each result as a string such as "ok:{...}" or "fail:..."; idling afterwards
     * lets posted page changes finish before callers check them.
     */
    private ApiTestSupport.Answers route(String event, String params) throws Exception {
        ApiTestSupport.Answers answers = new ApiTestSupport.Answers(event);
        routes.invoke(event, new JSONObject(params), answers);
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), idling the looper each time; it returns
     * quietly on timeout, so callers assert the condition afterwards.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private WebView serviceWebView() {
        // The service container's first child is the IWebView that wraps the service's WebView.
        return (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
    }

    /**
     * Collects every view of the type, the given view included, in depth-first pre-order; returns
     * an empty list if there are none.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void routesStackAndPopPages() throws Exception {
        PageManager pages = host.getPageManager();
        // reLaunch clears the stack and leaves exactly one page.
        route("reLaunch", "{\"url\":\"pages/a/index\"}");
        assertEquals(1, pages.getPages().size());
        assertEquals("pages/a/index", pages.getCurrentPage().pagePath);

        // The leading slash is dropped from the stored path but the query is kept:
        // "/pages/b/index?x=1" becomes "pages/b/index?x=1".
        ApiTestSupport.Answers to = route("navigateTo", "{\"url\":\"/pages/b/index?x=1\"}");
        assertEquals("ok:{\"errMsg\":\"navigateTo:ok\"}", to.list.get(0));
        assertEquals(2, pages.getPages().size());
        BasePage top = pages.getCurrentPage();
        assertEquals("pages/b/index?x=1", top.pagePath);
        assertTrue(top.canNavigateBack());
        // The content layout holds the views of both stacked pages.
        assertEquals(2, host.getContentLayout().getChildCount());

        // The page's own back button goes back through the page manager.
        top.navigateBack();
        assertEquals(1, pages.getPages().size());
        assertEquals("pages/a/index", pages.getCurrentPage().pagePath);
        // A popped page is detached from its parent.
        assertNull(top.getParent());

        ApiTestSupport.Answers back = route("navigateBack", "{}");
        // With only one page left there is nothing to go back to, so the answer is a failure.
        assertTrue(back.list.get(0).startsWith("fail:"));
        // An empty url fails and pushes nothing, so the stack still has one page.
        assertTrue(route("navigateTo", "{\"url\":\"\"}").list.get(0).startsWith("fail:"));
        assertEquals(1, pages.getPages().size());
    }

    @Test
    public void pageTakesTitleColoursAndPullDownRefreshFromTheAppConfig() throws Exception {
        route("reLaunch", "{\"url\":\"pages/a/index\"}");
        HostWebView first = (HostWebView) host.getPageManager().getCurrentPage();
        assertEquals("Home", first.getNavigationBar().getTitleView().getText().toString());
        // "#ff0000" becomes 0xffff0000, with alpha added, on the page core's background.
        assertEquals(0xffff0000, ((ColorDrawable) first.getPageCore().getBackground()).getColor());
        // Page a is listed in the tab bar; its refresh stays off because only page b enables it.
        assertTrue(first.isTabBarPage());
        assertFalse(first.getPageCore().getFinRefreshLayout().isEnabled());

        route("navigateTo", "{\"url\":\"pages/b/index\"}");
        HostWebView second = (HostWebView) host.getPageManager().getCurrentPage();
        assertEquals("Second", second.getNavigationBar().getTitleView().getText().toString());
        assertFalse(second.isTabBarPage());
        assertTrue(second.getPageCore().getFinRefreshLayout().isEnabled());
        // the page is on the screen, as in the container (its refresh is posted on its view)
        if (host.getHostView().getParent() == null) {
            // Attached only when the view has no parent yet, since Android rejects adding a view
            // that already has one.
            activity.setContentView(host.getHostView());
        }
        // Returns true because page b enables pull-down refresh.
        assertTrue(second.startPullDownRefresh());
        // the refresh reaches the page's script in the service
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        String refresh = shadowOf(serviceWebView()).getLastEvaluatedJavascript();
        assertTrue(refresh, refresh.startsWith("javascript:ServiceJSBridge.subscribeHandler(\"onPullDownRefresh\""));

        TabBar tabBar = new TabBar(activity, host.getAppConfig());
        // One child per tab-bar entry, including pages/c, which pages does not list.
        assertEquals(2, tabBar.getChildCount());
        assertEquals("C", ((TextView) tabBar.getChildAt(1)).getText().toString());
    }

    @Test
    public void pageLoadsFromItsPackageFileOrFailsWithoutIt() throws Exception {
        route("reLaunch", "{\"url\":\"pages/a/index\"}");
        PageCore found = host.getPageManager().getCurrentPage().getPageCore();
        // Loading finishes asynchronously, so waitFor polls until the page reports it is loaded.
        waitFor(found::isPageLoaded);
        assertTrue(found.isPageLoaded());
        assertNull(found.getError());

        // No package file exists for this path, so the page records an error and never counts as
        // loaded.
        route("navigateTo", "{\"url\":\"pages/missing/index\"}");
        PageCore missing = host.getPageManager().getCurrentPage().getPageCore();
        waitFor(() -> missing.getError() != null);
        assertNotNull(missing.getError());
        assertFalse(missing.isPageLoaded());
    }

    @Test
    public void keyboardAccessoryIsKeptPerInput() throws Exception {
        route("reLaunch", "{\"url\":\"pages/a/index\"}");
        PageCore core = host.getPageManager().getCurrentPage().getPageCore();
        // Accessory views are added inside the page's KeyboardDismissLayout.
        KeyboardDismissLayout layer = find(core, KeyboardDismissLayout.class).get(0);
        core.getKeyboardAccessoryManager().addEntry(0, "{\"id\":\"k1\",\"inputId\":5}", "1");
        // Adding the same id for the same input again still leaves one view.
        core.getKeyboardAccessoryManager().addEntry(0, "{\"id\":\"k1\",\"inputId\":5}", "2");
        assertEquals(1, find(layer, KeyboardAccessoryView.class).size());
        // An update or removal of an accessory that is not there changes nothing.
        core.getKeyboardAccessoryManager().putPair("{\"id\":\"k9\",\"inputId\":6}", "3");
        assertEquals(1, find(layer, KeyboardAccessoryView.class).size());
        // Empty params add nothing.
        core.getKeyboardAccessoryManager().addEntry(0, "", "4");
        assertEquals(1, find(layer, KeyboardAccessoryView.class).size());
        // putPair for the k1 that is present removes it; with no accessory left the layer goes
        // GONE.
        core.getKeyboardAccessoryManager().putPair("{\"id\":\"k1\",\"inputId\":5}", "5");
        assertEquals(0, find(layer, KeyboardAccessoryView.class).size());
        assertEquals(View.GONE, layer.getVisibility());
    }

    @Test
    public void anInputsNewAccessoryReplacesItsOldOne() throws Exception {
        route("reLaunch", "{\"url\":\"pages/a/index\"}");
        PageCore core = host.getPageManager().getCurrentPage().getPageCore();
        KeyboardDismissLayout layer = find(core, KeyboardDismissLayout.class).get(0);
        core.getKeyboardAccessoryManager().addEntry(0, "{\"id\":\"k1\",\"inputId\":5}", "1");
        // A new id for inputId 5 replaces k1 instead of joining it: still one view.
        core.getKeyboardAccessoryManager().addEntry(0, "{\"id\":\"k2\",\"inputId\":5}", "2");
        assertEquals(1, find(layer, KeyboardAccessoryView.class).size());
        core.getKeyboardAccessoryManager().putPair("{\"id\":\"k2\",\"inputId\":5}", "3");
        // Removing k2 leaves none, so k1 was not kept behind it.
        assertEquals(0, find(layer, KeyboardAccessoryView.class).size());
    }

    @Test
    public void anAccessoryKeepsItsHeightWhenOnlyItsHideFlagChanges() throws Exception {
        route("reLaunch", "{\"url\":\"pages/a/index\"}");
        PageCore core = host.getPageManager().getCurrentPage().getPageCore();
        KeyboardDismissLayout layer = find(core, KeyboardDismissLayout.class).get(0);
        core.getKeyboardAccessoryManager().addEntry(0, "{\"id\":\"k1\",\"inputId\":5,\"style\":{\"height\":48}}", "1");
        KeyboardAccessoryView accessory = find(layer, KeyboardAccessoryView.class).get(0);
        // The style height 48 is in dp, so it is compared in pixels through dp2px.
        int height = DensityUtils.dp2px(activity, 48f);
        core.getKeyboardAccessoryManager().setPair("{\"id\":\"k1\",\"inputId\":5,\"hide\":true}", "2");
        // Both updates carry no style, and the height stays as first set.
        core.getKeyboardAccessoryManager().setPair("{\"id\":\"k1\",\"inputId\":5,\"hide\":false}", "3");
        assertEquals(height, accessory.getLayoutParams().height);
    }

    @Test
    public void anInputShownAgainWithoutPasswordShowsItsText() throws Exception {
        route("reLaunch", "{\"url\":\"pages/a/index\"}");
        PageCore core = host.getPageManager().getCurrentPage().getPageCore();
        PageContainer editors = core.getTextEditorManager().getTextEditorsLayout();
        core.getTextEditorManager().showKeyboard("{\"inputId\":8,\"password\":true}", "1");
        EditText field = find(editors, EditText.class).get(0);
        // The mask isolates the variation bits so that other input-type flags do not affect the
        // comparison.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType() & InputType.TYPE_MASK_VARIATION);
        core.getTextEditorManager().showKeyboard("{\"inputId\":8,\"password\":false}", "2");
        // The same inputId reuses the existing EditText rather than adding a second one.
        assertEquals(1, find(editors, EditText.class).size());
        // Once password is false, the password variation is cleared to 0.
        assertEquals(0, field.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void inputPlacedByThePageGetsItsEditor() throws Exception {
        route("reLaunch", "{\"url\":\"pages/a/index\"}");
        PageCore core = host.getPageManager().getCurrentPage().getPageCore();
        PageContainer editors = core.getTextEditorManager().getTextEditorsLayout();
        // The style sets where the editor sits; defaultValue becomes its starting text.
        core.getTextEditorManager().showKeyboard("{\"inputId\":7,\"defaultValue\":\"hi\",\"style\":{\"left\":10,\"top\":20,\"width\":100,\"height\":30}}", "1");
        List<EditText> fields = find(editors, EditText.class);
        assertEquals(1, fields.size());
        assertEquals("hi", fields.get(0).getText().toString());
        // typing reaches the page as its input events
        fields.get(0).setText("hi there");
        // Idling runs the work posted by the text change, so the page's last evaluated script can
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        String typed = shadowOf((WebView) core.getPageWebView().getWebView()).getLastEvaluatedJavascript();
        assertTrue(typed, typed.contains("subscribeHandler(\"onKeyboardValueChange\"") && typed.contains("hi there"));
        // Without an inputId no editor is added; the count stays at one.
        core.getTextEditorManager().showKeyboard("{\"defaultValue\":\"no id\"}", "2");
        assertEquals(1, find(editors, EditText.class).size());
    }

    @Test
    public void redirectReplacesTheTopPageAndSwitchTabBeginsAgainAtTheTab() throws Exception {
        PageManager pages = host.getPageManager();
        route("reLaunch", "{\"url\":\"pages/a/index\"}");
        // Kept to check that switchTab returns to this same instance.
        BasePage tab = pages.getCurrentPage();
        route("navigateTo", "{\"url\":\"pages/b/index\"}");
        assertTrue(route("redirectTo", "{\"url\":\"pages/b/index?y=2\"}").list.get(0).startsWith("ok:"));
        // redirectTo replaces the top page, so the stack still holds two pages.
        assertEquals(2, pages.getPages().size());
        assertEquals("pages/b/index?y=2", pages.getCurrentPage().pagePath);

        assertTrue(route("switchTab", "{\"url\":\"pages/a/index\"}").list.get(0).startsWith("ok:"));
        assertEquals(1, pages.getPages().size());
        // switchTab pops back to the existing tab page instead of creating a new one.
        assertTrue(tab == pages.getCurrentPage());
    }

    @Test
    public void thePageScriptsBridgeIsAnsweredInThePageAndPublishesToAndFromTheService() throws Exception {
        route("reLaunch", "{\"url\":\"pages/a/index\"}");
        PageCore core = host.getPageManager().getCurrentPage().getPageCore();
        // WebViewFactory made the system WebView: X5 is not there to use.
        WebView page = (WebView) core.getPageWebView().getWebView();
        WebView service = serviceWebView();
        // The page's view id, which the service uses to address messages to this page.
        int viewId = core.getPageWebView().getViewId();

        JSBridgeInvoker pageBridge = (JSBridgeInvoker) shadowOf(page).getJavascriptInterface("FinJSCore");
        // Callback id 4; the answer returns to the page through invokeCallbackHandler(4, ...).
        pageBridge.invokeHandler("getSetting", "{}", 4);
        shadowOf(Looper.getMainLooper()).idle();
        String answer = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("invokeCallbackHandler(4,") && answer.contains("getSetting:ok"));

        // The empty target list "[]" sends the event to the service, and the page's view id is
        // appended as the last argument.
        pageBridge.publishHandler("custom_event_tap", "{\"x\":1}", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        String toService = shadowOf(service).getLastEvaluatedJavascript();
        assertTrue(toService, toService.startsWith("javascript:ServiceJSBridge.subscribeHandler(\"custom_event_tap\""));
        assertTrue(toService, toService.endsWith("," + viewId + ")"));

        ((JSBridgeInvoker) shadowOf(service).getJavascriptInterface("FinJSCore")).publishHandler("custom_event_reply", "{\"y\":2}", "[" + viewId + "]");
        // The service publishes with "[viewId]" as its target list, so the event reaches only this
        // page.
        shadowOf(Looper.getMainLooper()).idle();
        String toPage = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(toPage, toPage.contains("subscribeHandler(\"custom_event_reply\""));
    }

    @Test
    public void pageScrollToScrollsTheReadyPage() throws Exception {
        route("reLaunch", "{\"url\":\"pages/a/index\"}");
        BasePage page = host.getPageManager().getCurrentPage();
        // The service runs and the page's DOM is ready, as their scripts report.
        host.getPageManager().onServiceReady();
        // Both ready signals come before the scroll call.
        page.getPageCore().onDomReady();
        shadowOf(Looper.getMainLooper()).idle();
        ApiTestSupport.Answers answers = new ApiTestSupport.Answers("pageScrollTo");
        // A duration of 0 scrolls at once, so a single idle is enough to see the result.
        new PageScrollApi(host).invoke("pageScrollTo", new JSONObject("{\"scrollTop\":40,\"duration\":0}"), answers);
        shadowOf(Looper.getMainLooper()).idle();
        // "ok:null" means success with no data.
        assertEquals("ok:null", answers.list.get(0));
        // The scrollTop of 40 is in dp, so the inner view's scrollY is 40 dp converted to pixels.
        assertEquals(DensityUtils.dp2px(activity, 40), page.getPageCore().getPageWebView().getInnerView().getScrollY());
    }
}
