package com.syvonix.lib.applet.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.syvonix.lib.applet.api.ui.PageRouteApi;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.AppletLauncher;
import com.syvonix.lib.applet.ipc.FinAppAIDLService;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.host.ComponentHost;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.launch2.ServiceLoadState;
import com.syvonix.lib.applet.main.loader.AppletEvents;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.rest.model.FinStoreApp;
import com.syvonix.lib.applet.sdk.component.ComponentCallback;
import com.syvonix.lib.applet.service.IJSEngine;
import com.syvonix.lib.applet.store.StoreApiClient;
import com.syvonix.lib.applet.webview.IWebView;
import com.syvonix.storeserver.StoreServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The applet host the API tests run on, its service process and page opened as the app does it, and a
 * callback that records the answers.
 */
public final class ApiTestSupport {

    private ApiTestSupport() {
    }

    public static Host host(FragmentActivity activity, String appId) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppTitle("Test applet");
        info.setFinStoreConfig(storeConfig());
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
     * The host takes the applet's info as a launch takes it from the store, the store giving these
     * white-listed domains: the launch makes the host's domain checker from them.
     */
    public static void storeDomains(Host host, String... whiteListDomains) {
        String json = new Gson().toJson(Collections.singletonMap("whiteListDomains", whiteListDomains));
        FinAppInfo info = host.getFinAppInfo();
        info.setAppRuntimeDomain(new Gson().fromJson(json, FinStoreApp.class).toFinApplet(null, null,
                StoreManager.Companion.getOrCreateInstance(RuntimeEnvironment.getApplication(), true).getAppletStore(),
                "release", "", null, null).getAppRuntimeDomain());
        host.updateAppInfo(info);
    }

    /** The store settings of the tests' applets: the store server's replacement on this machine. */
    public static FinStoreConfig storeConfig() {
        return new FinStoreConfig("key", "secret", "http://127.0.0.1:18080",
                "http://127.0.0.1:18080", "/api/v1/mop/", "", "SM");
    }

    /** The intent that starts the applet of info in its container activity, as the SDK's start builds it. */
    public static Intent homeIntent(FinAppInfo info) {
        return new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_FIN_APP_INFO", new Gson().toJson(info))
                .putExtra("finAppConfig", new Gson().toJson(new FinAppConfig()));
    }

    /** The SDK pointed at the store server's replacement (server): the store settings it now uses. */
    public static FinStoreConfig useStore(StoreServer server) {
        FinStoreConfig store = new FinStoreConfig("test-key", "test-secret", server.baseUrl(), server.baseUrl(), "", "", "MD5");
        FinAppConfig config = new FinAppConfig();
        config.setFinStoreConfigs(Collections.singletonList(store));
        FinAppClient.setFinAppConfig(config);
        StoreApiClient.INSTANCE.reset();
        return store;
    }

    /** The settings of an applet of one page, pages/index/index, as its service script reports them. */
    public static final String ONE_PAGE_APP = "{\"pages\":[\"pages/index/index\"],\"entryPagePath\":\"pages/index/index\"}";

    /**
     * A store server on this machine serving framework 1.0.0 and the release applet appId (its package of
     * the given files, each a small page), and the SDK started on it as the host app starts it, for user-1.
     */
    public static StoreServer startStore(String appId, String... files) throws Exception {
        File folder = Files.createTempDirectory("store").toFile();
        write(folder, "sdk-keys.properties", "test-key=test-secret\n".getBytes(StandardCharsets.UTF_8));
        write(folder, "framework/1.0.0.zip", zip("service.html", "<html></html>"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String file : files) {
                zip.putNextEntry(new ZipEntry(file));
                zip.write("<html></html>".getBytes(StandardCharsets.UTF_8));
            }
        }
        write(folder, "applets/" + appId + "/" + appId + ".zip", bytes.toByteArray());
        write(folder, "applets/" + appId + "/info.json", ("{\"name\":\"" + appId + "\",\"version\":\"1.0.0\",\"file\":\""
                + appId + ".zip\",\"appletType\":\"release\"}").getBytes(StandardCharsets.UTF_8));
        StoreServer server = new StoreServer(0, folder);
        server.start();
        FinAppConfig config = new FinAppConfig();
        config.setFinStoreConfigs(Collections.singletonList(
                new FinStoreConfig("test-key", "test-secret", server.baseUrl(), server.baseUrl(), "", "", "MD5")));
        config.setUserId("user-1");
        // the engines the host app names in its own settings
        config.setNativeViewClasses(FinAppClient.getFinAppConfig().getNativeViewClasses());
        StoreApiClient.INSTANCE.reset();
        FinAppClient.init(RuntimeEnvironment.getApplication(), config);
        bindAidlService();
        return server;
    }

    private static void write(File folder, String path, byte[] content) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** The store applet appId opened in its container activity with the intent AppletLauncher builds. */
    public static AppHost launch(String appId) {
        return (AppHost) launchActivity(appId).get().getAppletContainer();
    }

    /** The store applet appId opened as launch opens it: its activity's controller, to pause, resume or close it. */
    public static ActivityController<FinAppHomeActivity> launchActivity(String appId) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppType("release");
        info.setFinStoreConfig(FinAppClient.getFinAppConfig().getFinStoreConfigs().get(0));
        Application app = RuntimeEnvironment.getApplication();
        AppletLauncher.INSTANCE.launch(app, info, null, false, false, null);
        return Robolectric.buildActivity(FinAppHomeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * The launched applet's service page loads; its script then reports its start with its settings
     * (appJson) and its ready, as it sends them: the first page opens. The service's bridge object.
     */
    public static JSBridgeInvoker serviceReady(AppHost host, String appJson) throws Exception {
        awaitMain(() -> host.getAppletEvents().getFinAppletStateManager().getCurrentState() instanceof ServiceLoadState);
        WebView view = (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
        if (shadowOf(view).getLastLoadDataWithBaseURL() == null) {
            throw new AssertionError("the service page did not load");
        }
        JSBridgeInvoker service = (JSBridgeInvoker) shadowOf(view).getJavascriptInterface("FinJSCore");
        service.publishHandler("custom_event_serviceStart", appJson, "[]");
        service.publishHandler("custom_event_serviceReady", "{}", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** A zip package of one file. */
    public static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Runs the main looper, where the SDK delivers its answers, until done holds (15 s at most). */
    public static void awaitMain(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The API's first answer to event, waited for on the main looper, where the SDK delivers it. */
    public static String call(IApi api, String event, JSONObject params) throws Exception {
        Answers answers = new Answers(event);
        api.invoke(event, params, answers);
        awaitMain(() -> !answers.list.isEmpty());
        return answers.list.get(0);
    }

    /** The applet's service process, answering through its AIDL service as the host binds it. */
    public static void bindAidlService() {
        Application app = RuntimeEnvironment.getApplication();
        FinAppAIDLService service = Robolectric.buildService(FinAppAIDLService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FinAppAIDLService.class), service.onBind(new Intent()));
    }

    /**
     * The applet started on its host as the launch does it: its settings (appJson), its service, and the
     * views, with the page at path written to its source folder.
     */
    public static void startApplet(FragmentActivity activity, Host host, String appJson, String path) throws Exception {
        host.getFinContext().init();
        host.getFinContext().setup(false);
        host.getAppConfig().initConfig(activity, host, appJson);
        host.getAppletEvents().onDownloadSuccess(true);
        shadowOf(Looper.getMainLooper()).idle();
        File page = new File(host.getAppConfig().getMiniAppSourcePath(activity), path + ".html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
        host.setupViews();
    }

    /** The applet started (startApplet) and its page at path opened as the service's reLaunch opens it. */
    public static PageCore openPage(FragmentActivity activity, Host host, String appJson, String path) throws Exception {
        startApplet(activity, host, appJson, path);
        new PageRouteApi(host).invoke("reLaunch", new JSONObject().put("url", path), new Answers("reLaunch"));
        shadowOf(Looper.getMainLooper()).idle();
        return host.getPageManager().getCurrentPage().getPageCore();
    }

    /** An applet's home activity of the given kind, created by the intent the SDK builds, with its AIDL service bound. */
    public static FinAppHomeActivity home(String appId, int projectType) {
        bindAidlService();
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setFrameworkVersion("1.0.0");
        info.setProjectType(projectType);
        info.setFinStoreConfig(new FinStoreConfig("key", "secret", "http://127.0.0.1:18080",
                "http://127.0.0.1:18080", "/api/v1/mop/", "", "SM"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_FIN_APP_INFO", new Gson().toJson(info))
                .putExtra("finAppConfig", new Gson().toJson(new FinAppConfig()));
        return Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().get();
    }

    /** The service's API manager on the host, with its APIs made (the loader's events unused). */
    public static ApisManager apisManager(Host host) {
        AppletEvents events = (AppletEvents) Proxy.newProxyInstance(ApiTestSupport.class.getClassLoader(),
                new Class<?>[]{AppletEvents.class}, (proxy, method, args) -> null);
        ApisManager manager = new ApisManager(host, events, host.getFinStoreConfig());
        manager.initialize();
        return manager;
    }

    /** The service engine as the bridge calls come from: it records each answer as "callbackId result". */
    public static IJSEngine engine(List<String> answers) {
        return (IJSEngine) Proxy.newProxyInstance(ApiTestSupport.class.getClassLoader(),
                new Class<?>[]{IJSEngine.class}, (proxy, method, args) -> {
                    if (method.getName().equals("invokeServiceCallback")) {
                        answers.add(args[0] + " " + args[1]);
                    }
                    return method.getName().equals("getBridgeTag") ? "test" : null;
                });
    }

    /** Records each answer as "ok:", "fail:" or "cancel:" and the result. */
    public static final class Answers implements ICallback {
        public final List<String> list = new ArrayList<>();
        public final List<Intent> started = new ArrayList<>();
        private final Event event;

        public Answers(String name) {
            event = new Event(name, "{}", "1");
        }

        @Override
        public Event getEvent() {
            return event;
        }

        @Override
        public void onSuccess(JSONObject result) {
            list.add("ok:" + result);
        }

        @Override
        public void onFail(JSONObject result) {
            list.add("fail:" + result);
        }

        @Override
        public void onFail() {
            list.add("fail:null");
        }

        @Override
        public void onCancel(JSONObject result) {
            list.add("cancel:" + result);
        }

        @Override
        public void onCancel() {
            list.add("cancel:null");
        }

        @Override
        public void startActivity(Intent intent) {
            started.add(intent);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            started.add(intent);
        }
    }

    /** The loader's events, for API routing that calls none of them. */
    public static AppletEvents noEvents() {
        return (AppletEvents) Proxy.newProxyInstance(ApiTestSupport.class.getClassLoader(),
                new Class<?>[]{AppletEvents.class}, (proxy, method, args) -> {
                    throw new AssertionError("unexpected " + method.getName());
                });
    }

    /** The result JSON of an answer engine(answers) recorded. */
    public static JSONObject answer(String recorded) throws Exception {
        return new JSONObject(recorded.substring(recorded.indexOf(' ') + 1));
    }
}
