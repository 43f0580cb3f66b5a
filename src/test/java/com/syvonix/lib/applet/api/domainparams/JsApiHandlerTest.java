package com.syvonix.lib.applet.api.domainparams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebLayout;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The JS-SDK of an H5 page in a page's web-view element (the page's FinHTMLWebLayout): its
 * invokeMiniProgramAPI, jssdkConfig and getNonBusinessDomainHtmlParams calls, made through the
 * bridge object the element's web view holds (FinJSCore.webInvokeHandler) and answered in the page.
 * A plug-in's API, the page's storage and a picked image answered; unknown, malformed,
 * out-of-domain and component route calls refused; the JS-SDK config from the host's in-process handler when it implements one,
 * else from the main process.
 */
@RunWith(RobolectricTestRunner.class)
public class JsApiHandlerTest {

    private FragmentActivity activity;
    private Host host;
    private WebView webView;
    private JSBridgeInvoker page;
    private int nextCallbackId = 1;

    @Before
    public void setUp() throws Exception {
        FinAppProcessClient.setAppletConfigHandler(null);
        Application app = RuntimeEnvironment.getApplication();
        ApiTestSupport.bindAidlService();
        activity = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        host = ApiTestSupport.host(activity, "jssdk-app");
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
        activity.getLayoutInflater().inflate(R.layout.fin_applet_layout_container, host.getContainerLayout());
        ApiTestSupport.openPage(activity, host, "{\"pages\":[\"pages/a/index\"]}", "pages/a/index");
        ApiTestSupport.storeDomains(host, "https://h5.example", "http://127.0.0.1:1");

        // The page's web-view element, as the page makes it, and the object its H5 script calls.
        FinHTMLWebLayout element = host.getPageManager().getCurrentPage().getPageCore().getHtmlWebLayout();
        webView = (WebView) element.getWebView().getWebView();
        page = (JSBridgeInvoker) shadowOf(webView).getJavascriptInterface("FinJSCore");
    }

    @After
    public void tearDown() {
        FinAppProcessClient.setAppletConfigHandler(null);
    }

    /** The page's call; the answer its FinChatJSBridge gets back under the call's id. */
    private JSONObject call(String event, String params) throws JSONException {
        int id = nextCallbackId++;
        String prefix = "javascript:FinChatJSBridge.invokeCallbackHandler(" + id + ",";
        page.webInvokeHandler(event, params, id);
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                return new JSONObject(script.substring(prefix.length(), script.length() - 1));
            }
        }
        throw new AssertionError("no answer to " + event + " " + params + ", last " + shadowOf(webView).getLastEvaluatedJavascript());
    }

    private String invoke(String params) throws JSONException {
        return call("invokeMiniProgramAPI", params).getString("errMsg");
    }

    @Test
    public void pluginApiAndStorageAreAnsweredInThePage() throws Exception {
        // The SDK's recorder plug-in, its errMsg given the bridge's name.
        assertEquals("invokeMiniProgramAPI:ok", invoke("{\"name\":\"stopRecord\",\"arg\":{}}"));

        assertEquals("invokeMiniProgramAPI:ok", invoke("{\"name\":\"setStorage\",\"arg\":{\"key\":\"k\",\"data\":\"v\"}}"));
        assertEquals("v", call("invokeMiniProgramAPI", "{\"name\":\"getStorage\",\"arg\":{\"key\":\"k\"}}").getString("data"));
    }

    @Test
    public void nonBusinessDomainPageGetsTheAppletAndTheCheckedUrl() throws Exception {
        // The page places its web-view element on a URL outside the business domains: the error page
        // shows, and its script asks for what to report.
        String url = "https://outside.example/a";
        PageCore core = host.getPageManager().getCurrentPage().getPageCore();
        JSBridgeInvoker pageBridge = (JSBridgeInvoker) shadowOf((WebView) core.getPageWebView().getWebView())
                .getJavascriptInterface("FinJSCore");
        pageBridge.invokeHandler("insertHTMLWebView", "{\"src\":\"" + url + "\"}", 1);
        ShadowLooper.idleMainLooper();
        assertTrue(core.isHtmlWebViewShowing());
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data
                .contains(activity.getString(R.string.fin_applet_web_page_illegal_domain)));
        host.getFinAppInfo().setAppAvatar("https://h5.example/avatar.png");
        JSONObject params = call("getNonBusinessDomainHtmlParams", "{}");
        assertEquals("getNonBusinessDomainHtmlParams:ok", params.getString("errMsg"));
        assertEquals("Test applet", params.getString("appName"));
        assertEquals("https://h5.example/avatar.png", params.getString("appAvatar"));
        assertEquals(url, params.getString("url"));

        // No title: the applet's id; no checker: no url.
        host.getFinAppInfo().setAppTitle(" ");
        host.getFinContext().setDomainChecker(null);
        params = call("getNonBusinessDomainHtmlParams", "{}");
        assertEquals("jssdk-app", params.getString("appName"));
        assertFalse(params.has("url"));
    }

    @Test
    public void imageChosenForTheElementComesBackToIt() throws Exception {
        File chosen = new File(activity.getCacheDir(), "photo.png");
        Files.write(chosen.toPath(), new byte[]{1, 2, 3});
        int id = nextCallbackId++;
        page.webInvokeHandler("invokeMiniProgramAPI",
                "{\"name\":\"chooseImage\",\"arg\":{\"count\":1,\"sizeType\":[\"original\"],\"sourceType\":[\"album\"]}}", id);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();

        // The host hands the picker's result on as the container activity does.
        host.getAppletEvents().onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)), null);
        String prefix = "javascript:FinChatJSBridge.invokeCallbackHandler(" + id + ",";
        ApiTestSupport.awaitMain(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(prefix));
        String answer = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("invokeMiniProgramAPI:ok") && answer.contains("tempFilePaths"));
    }

    @Test
    public void callsTheHandlerCannotTakeFail() throws Exception {
        assertEquals("invokeMiniProgramAPI:fail", invoke("{\"name\":\"noSuchApi\",\"arg\":{}}"));
        assertEquals("invokeMiniProgramAPI:fail", invoke("{\"name\":\"  \"}"));
        assertEquals("invokeMiniProgramAPI:fail", invoke("{}"));
        assertEquals("invokeMiniProgramAPI:fail", invoke("{\"name\":\"request\"}"));
        // A component (the tests' host) has no page stack to route in.
        assertEquals("invokeMiniProgramAPI:fail", invoke("{\"name\":\"navigateTo\",\"arg\":{\"url\":\"pages/a\"}}"));
    }

    @Test
    public void requestOutsideTheDomainListIsRefused() throws Exception {
        String errMsg = invoke("{\"name\":\"request\",\"arg\":{\"url\":\"http://127.0.0.2:9/echo\"}}");
        assertTrue(errMsg, errMsg.startsWith("invokeMiniProgramAPI:fail url not in domain list"));
    }

    @Test
    public void jssdkConfigComesFromAnInProcessHandlerThatImplementsItElseFromTheMainProcess() throws Exception {
        // The main process's applet handler (the SDK's own) has no config.
        assertEquals("code=-1, message=jssdkConfig failed", call("jssdkConfig", "{\"url\":\"https://h5.example\"}").getString("errMsg"));

        FinAppProcessClient.setAppletConfigHandler(new IAppletHandler() {
            @Override
            public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs(String appId) {
                return null;
            }

            @Override
            public void getJSSDKConfig(JSONObject param, IAppletCallback callback) {
                try {
                    callback.onSuccess(new JSONObject().put("signedUrl", param.getString("url")));
                } catch (JSONException e) {
                    callback.onFailure();
                }
            }
        });
        JSONObject config = call("jssdkConfig", "{\"url\":\"https://h5.example\"}");
        assertEquals("jssdkConfig:ok", config.getString("errMsg"));
        assertEquals("https://h5.example", config.getJSONObject("data").getString("signedUrl"));
    }
}
