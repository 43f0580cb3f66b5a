package com.syvonix.lib.applet.api.domainparams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.ValueCallback;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.cert.DomainChecker;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.FinAppAIDLService;
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.page.view.webview.WebViewUtils;
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import java.util.ArrayList;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowLooper;

/**
 * The JS-SDK of an H5 page in a web-view element: its invokeMiniProgramAPI and jssdkConfig calls,
 * made through the page's bridge object (FinJSCore.webInvokeHandler) and answered in the page.
 * A plug-in's API and the page's storage answered; unknown, malformed, out-of-domain and
 * component route calls refused; the JS-SDK config from the host's in-process handler when it
 * implements one, else from the main process.
 */
@RunWith(RobolectricTestRunner.class)
public class JsApiHandlerTest {

    private final List<String> scripts = new ArrayList<>();
    private final List<JSONObject> pluginParams = new ArrayList<>();
    private JSBridgeInvoker page;
    private int nextCallbackId = 1;

    @Before
    public void setUp() {
        FinAppProcessClient.setAppletConfigHandler(null);
        Application app = RuntimeEnvironment.getApplication();
        FinAppAIDLService service = Robolectric.buildService(FinAppAIDLService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FinAppAIDLService.class), service.onBind(new Intent()));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = ApiTestSupport.host(activity, "jssdk-app");
        AppRuntimeDomain domains = new AppRuntimeDomain(null,
                new AppRuntimeDomain.Service(Collections.singletonList("http://127.0.0.1:1"), null, null, null), null, null);
        host.getFinContext().setDomainChecker(new DomainChecker(host, domains, false));

        ApisManager apis = new ApisManager(host, ApiTestSupport.noEvents(), host.getFinStoreConfig());
        apis.register(new JsApiHandler(activity, host, Collections.singletonList(new ScanPlugin(activity))));
        IJSBridgeEventSender webView = (script, callback) -> scripts.add(script);
        page = new JSBridgeInvoker(host, new WebViewUtils(host, webView, 3, apis));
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
            for (String script : scripts) {
                if (script.startsWith(prefix)) {
                    return new JSONObject(script.substring(prefix.length(), script.length() - 1));
                }
            }
        }
        throw new AssertionError("no answer to " + event + " " + params + " in " + scripts);
    }

    private String invoke(String params) throws JSONException {
        return call("invokeMiniProgramAPI", params).getString("errMsg");
    }

    @Test
    public void pluginApiAndStorageAreAnsweredInThePage() throws Exception {
        JSONObject scan = call("invokeMiniProgramAPI", "{\"name\":\"scanCode\",\"arg\":{\"onlyFromCamera\":true}}");
        assertEquals("invokeMiniProgramAPI:ok", scan.getString("errMsg"));
        assertEquals("qr-text", scan.getString("result"));
        assertTrue(pluginParams.get(0).getBoolean("onlyFromCamera"));
        assertTrue(pluginParams.get(0).getBoolean("invokeByJSSDK"));

        assertEquals("invokeMiniProgramAPI:ok", invoke("{\"name\":\"setStorage\",\"arg\":{\"key\":\"k\",\"data\":\"v\"}}"));
        assertEquals("v", call("invokeMiniProgramAPI", "{\"name\":\"getStorage\",\"arg\":{\"key\":\"k\"}}").getString("data"));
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

    /** A plug-in API of the host app: scanCode, answered with its own errMsg. */
    private final class ScanPlugin extends BaseApi {
        ScanPlugin(Context context) {
            super(context);
        }

        @Override
        public String[] apis() {
            return new String[]{"scanCode"};
        }

        @Override
        public void invoke(String event, JSONObject param, ICallback callback) {
            pluginParams.add(param);
            try {
                callback.onSuccess(new JSONObject().put("errMsg", "scanCode:ok").put("result", "qr-text"));
            } catch (JSONException e) {
                callback.onFail();
            }
        }
    }
}
