/*
 * Tests an applet host's loading against a local store server that each test starts on a fresh
 * temporary folder. Setup writes a key file into that folder, starts the server, points the store
 * config at it and binds the AIDL service; teardown stops the server. Each test builds an AppHost
 * through host(), which wraps an activity that is built but never created and sets up the host's
 * context, then drives the host's events object, an AppletLaunchState or a FinAppSyncManager.
 * Results are read from the server's request list, the StoreManager stores, the performance list
 * and the state manager's current state name.
 */
package com.syvonix.lib.applet.main.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.download.FinAppSyncManager;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.launch2.AppletLaunchState;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.store.FinAppletType;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager;
import com.syvonix.lib.applet.sdk.model.Performance;
import com.syvonix.lib.applet.utils.StorageUtil;
import com.syvonix.storeserver.StoreServer;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An applet's runtime in its host (FinAppletLoader, the load entry, the launch state's package
 * choice and the sync of its files), against the store server's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AppletLoaderTest {

    /**
     * Robolectric's application; it is the context for the intents, the shared StoreManager and
     * the storage paths used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Temporary folder the server is built on; write() places store files under it, so each test
     * starts with only the key file.
     */
    private File folder;
    private StoreServer server;
    private FinStoreConfig storeConfig;

    @Before
    public void startStore() throws Exception {
        // A new directory for each test keeps files written by one test out of the next.
        folder = Files.createTempDirectory("store").toFile();
        // One key and secret pair, written before the server is built on the folder.
        write("sdk-keys.properties", "test-key=test-secret\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 is passed instead of a fixed port; useStore builds the client's store config from
        // this running server.
        server = new StoreServer(0, folder);
        server.start();
        storeConfig = ApiTestSupport.useStore(server);
        ApiTestSupport.bindAidlService();
    }

    @After
    public void stopStore() {
        // Every test starts its own server in startStore, so each one is stopped here.
        server.stop();
    }

    private void write(String path, byte[] content) throws Exception {
        File file = new File(folder, path);
        // Creates missing parent folders so nested paths such as "applets/demo/demo.zip" can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /**
     * Every info built here has id "demo", version and framework "1.0.0" and the test server's
     * config; only the type and sequence vary, which is what the load path and reuse checks
     * compare.
     */
    private FinAppInfo info(String appType, int sequence) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId("demo");
        info.setAppType(appType);
        info.setAppVersion("1.0.0");
        info.setSequence(sequence);
        info.setFrameworkVersion("1.0.0");
        info.setFinStoreConfig(storeConfig);
        return info;
    }

    /** The applet's host in its container activity, as the activity makes it (before its start). */
    private AppHost host(FinAppInfo info) {
        // The activity receives the info as a Gson JSON string under this extra.
        Intent intent = new Intent(app, FinAppHomeActivity.class)
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info));
        // get() returns the activity without calling create(), so none of its lifecycle runs and
        // the host is built by hand on the next line.
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).get();
        AppHost host = new AppHost(activity, info, false, false, null, null);
        // The cold start sets the context up first.
        host.getFinContext().init();
        return host;
    }

    @Test
    public void syncedLaunchEventsMoveTheLoadingStep() {
        AppHost host = host(info("release", 1));
        AppletEvents loader = host.getAppletEvents();
        String before = loader.getFinAppletStateManager().getCurrentState().getName();

        // With the fourth argument false the event leaves the state as it was; the same event with
        // true, just below, moves it.
        loader.reportEvent("download_applet_start", null, System.currentTimeMillis(), false, null);
        assertEquals(before, loader.getFinAppletStateManager().getCurrentState().getName());

        loader.reportEvent("download_applet_start", null, System.currentTimeMillis(), true, null);
        assertEquals("DownloadAppletState", loader.getFinAppletStateManager().getCurrentState().getName());
        loader.reportEvent("unzip_applet_start", null, System.currentTimeMillis(), true, null);
        assertEquals("UnzipAppletState", loader.getFinAppletStateManager().getCurrentState().getName());

        // A package's download start and end make one trace, with its time and size.
        loader.reportEvent("download_sub_package_start", "sub", 1000L, false, null);
        // The start at 1000 and the end at 1300 give a duration of 1300 - 1000 = 300, and the
        // packageSize entry of 42 becomes the trace's size.
        loader.reportEvent("download_sub_package_done", "sub", 1300L, false, Collections.singletonMap("packageSize", 42L));
        // get() throws if no entry is named downloadPackage, which fails the test.
        Performance trace = host.getFinContext().getPerformanceManager().getPerformanceList().stream()
                .filter(p -> "downloadPackage".equals(p.getName())).findFirst().get();
        assertEquals(Long.valueOf(300), trace.getDuration());
        assertEquals(Long.valueOf(42), trace.getSize());
        assertEquals("sub", trace.getPackageName());
    }

    @Test
    public void entriesThePageScriptSendsAsJsonCountAgainstTheBuffer() {
        IAppletPerformanceManager performances = host(info("release", 1)).getFinContext().getPerformanceManager();
        // With a buffer of one, adding "a" and then "b" leaves only "b", so the list keeps the
        // newest entry, not the first.
        performances.setPerformanceBufferSize(1);
        // The entries are parsed from JSON, the form in which the page script sends them.
        performances.addPerformance(CommonKt.getGSon().fromJson("{\"entryType\":\"mark\",\"name\":\"a\"}", Performance.class));
        performances.addPerformance(CommonKt.getGSon().fromJson("{\"entryType\":\"mark\",\"name\":\"b\"}", Performance.class));
        assertEquals(1, performances.getPerformanceList().size());
        assertEquals("b", performances.getPerformanceList().get(0).getName());
    }

    @Test
    public void storedAppletTakesItsCustomTitleAndIsRecordedAsUsed() {
        // The custom title "My demo" must win over the applet's own name "Demo" when the record is
        // stored.
        FinAppInfo info = info("release", 1);
        info.setCustomAppTitle("My demo");
        AppHost host = host(info);
        FinApplet applet = info.toFinApplet();
        applet.setName("Demo");
        // The launch state's callback is a no-op; storeApplet is called directly, with no launch
        // running.
        new AppletLaunchState(host, applet, (name, sync, map) -> { }).storeApplet(applet);

        StoreManager stores = StoreManager.Companion.getOrCreateInstance(app, false);
        assertEquals("My demo", stores.getAppletStore().getApplet("demo", FinAppletType.RELEASE).getName());
        assertEquals("demo", stores.getUsedAppletStore().loadDefault().get(0).getId());
    }

    private static String stateOf(AppHost host) {
        return host.getAppletEvents().getFinAppletStateManager().getCurrentState().getName();
    }

    @Test
    public void eachVersionTakesItsLoadPathAndAStoredCopyOfTheWrongKindFails() throws Exception {
        // Nothing stored: a release is asked of the store by its id, a trial version by its code.
        host(info("release", 1)).getAppletEvents().onCreate();
        // With nothing stored, a release asks the server for /runtime/applet/gray and never for
        // /runtime/applet/info, which the next line checks.
        ApiTestSupport.awaitMain(() -> server.requests.stream().anyMatch(p -> p.contains("/runtime/applet/gray")));
        assertFalse(server.requests.stream().anyMatch(p -> p.contains("/runtime/applet/info")));
        FinAppInfo trial = info("trial", 1);
        // A trial is looked up by its code id, so it is this request that reaches
        // /runtime/applet/info.
        trial.setCodeId("code-1");
        host(trial).getAppletEvents().onCreate();
        ApiTestSupport.awaitMain(() -> server.requests.stream().anyMatch(p -> p.contains("/runtime/applet/info")));

        // A stored release with its packages launches from the stored record.
        FinAppInfo info = info("release", 1);
        info.setAppId("stored");
        FinApplet stored = info.toFinApplet();
        // One "__APP__" package that lists the first page; the record is saved before its host is
        // built.
        stored.setPackages(new ArrayList<>(List.of(pack("__APP__", "pages/index/index"))));
        StoreManager.Companion.getOrCreateInstance(app, false).getAppletStore().save(stored);
        AppHost cached = host(info);
        cached.getAppletEvents().onCreate();
        // No wait is needed: the launch from the stored record reaches AppletLaunchState inside
        // onCreate.
        assertEquals("AppletLaunchState", stateOf(cached));

        // The same record as a component cannot open as an applet.
        stored.setProjectType(FinAppInfo.PROJECT_COMPONENT);
        // The same record is saved again, now with the component project type, and a fresh host is
        // built for it.
        StoreManager.Companion.getOrCreateInstance(app, false).getAppletStore().save(stored);
        AppHost wrongKind = host(info);
        wrongKind.getAppletEvents().onCreate();
        assertEquals("FailureState", stateOf(wrongKind));
    }

    @Test
    public void runningAppletIsReusedOnlyWhileLoadingAndForTheSameTypeAndBuild() {
        AppHost host = host(info("temporary", 3));
        AppletEvents loader = host.getAppletEvents();
        assertFalse("nothing loads or runs yet", loader.reuseApplet(info("temporary", 3)));

        // Only after loading has been turned on can a running applet be reused.
        loader.setLoading(true, true);
        assertFalse("another type", loader.reuseApplet(info("trial", 3)));
        // For a temporary applet the sequence counts as its build, so 4 against the running 3 is
        // refused.
        assertFalse("another build of a temporary applet", loader.reuseApplet(info("temporary", 4)));
        assertFalse(host.isRelaunch());
        // A match on both type and build is reused and marks the host as a relaunch.
        assertTrue(loader.reuseApplet(info("temporary", 3)));
        assertTrue(host.isRelaunch());

        // Once loading is off, even the matching info is refused again.
        loader.setLoading(false, false);
        assertFalse(loader.reuseApplet(info("temporary", 3)));
    }

    @Test
    public void privacyNoticeIsFetchedOnceFromTheStoreAndDroppedWhenNoLongerAsked() throws Exception {
        // The zip and info.json under applets/demo give the store an applet with a name, version,
        // file and privacy text.
        write("applets/demo/demo.zip", ApiTestSupport.zip("app.js", "x"));
        write("applets/demo/info.json", ("{\"name\":\"Demo\",\"version\":\"1.0.0\",\"file\":\"demo.zip\","
                + "\"privacyContent\":\"We keep nothing.\"}").getBytes(StandardCharsets.UTF_8));
        FinAppInfo info = info("release", 1);
        info.setPrivacySettingType(2);
        AppHost host = host(info);
        AppletEvents loader = host.getAppletEvents();
        StoreManager stores = StoreManager.Companion.getOrCreateInstance(app, false);

        // The first check fetches the notice and saves it in the privacy store; the save is waited
        // for on the main looper.
        loader.onPrivacyChecked(true, false);
        ApiTestSupport.awaitMain(() -> stores.getPrivacySettingStore().getById("demo") != null);
        assertEquals("We keep nothing.", stores.getPrivacySettingStore().getById("demo").getContent());
        loader.onPrivacyChecked(true, false);
        // Lets any work posted by the second check run before the server's request list is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one request in the whole test shows that the second check reused the stored
        // notice.
        assertEquals(Collections.singletonList("/api/v1/mop/runtime/applet/privacy-setting"), server.requests);

        // With type 1 and a false first argument, the stored notice is deleted, and the check
        // below finds nothing.
        info.setPrivacySettingType(1);
        loader.onPrivacyChecked(false, false);
        assertNull(stores.getPrivacySettingStore().getById("demo"));
    }

    private Package pack(String name, String... pages) {
        // A package with only a name and its pages; all other fields are null.
        return new Package(name, null, List.of(pages), null, null, null, null, null, null);
    }

    @Test
    public void firstPageChoosesItsPackageAndAMissingPageFails() throws Exception {
        FinAppInfo info = info("release", 1);
        AppHost host = host(info);
        FinApplet applet = info.toFinApplet();
        applet.setPackages(new ArrayList<>(List.of(pack("sub", "pages/sub/index"))));
        AppletLaunchState state = new AppletLaunchState(host, applet, (name, sync, map) -> { });
        // The applet's only package lists pages/sub/index, so this first page matches no package.
        FinAppInfo.StartParams params = new FinAppInfo.StartParams("pages/other/index", null, null, null);

        // A success also writes into this reference, so an unexpected load appears in the
        // assertion message.
        AtomicReference<String> failure = new AtomicReference<>();
        state.loadPackageAndPage(false, "1.0.0", applet, params, new FinSimpleCallback<File>() {
            @Override
            public void onSuccess(File result) {
                failure.set("loaded " + result);
            }

            @Override
            public void onError(int code, String error) {
                failure.set(code + " " + error);
            }
        });
        // The test does not wait, so the callback must run before loadPackageAndPage returns; a
        // missing package for the page gives code 13001.
        assertTrue(failure.get(), failure.get().startsWith("13001 "));

        // A package already downloaded is taken from disk, with no request.
        File kept = host.getFinContext().getPackageManager().getPackageFile(applet.getPackages().get(0), info);
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), ApiTestSupport.zip("app.js", "sub"));
        AtomicReference<File> loaded = new AtomicReference<>();
        state.loadPackageAndPage(false, "1.0.0", applet, new FinAppInfo.StartParams("pages/sub/index", null, null, null),
                new FinSimpleCallback<File>() {
                    @Override
                    public void onSuccess(File result) {
                        loaded.set(result);
                    }

                    @Override
                    public void onError(int code, String error) {
                    }
                });
        assertEquals(kept, loaded.get());
        // No request reached the server during the whole test, neither for the failed page nor for
        // the stored package.
        assertTrue(server.requests.isEmpty());
    }

    /**
     * Runs one sync, records "ok" or "error <code>" and each progress report as "status:info",
     * then waits on the main looper until an outcome arrives.
     */
    private String sync(AppHost host, List<String> progress) throws Exception {
        AtomicReference<String> outcome = new AtomicReference<>();
        new FinAppSyncManager().syncApp(host, new FinSimpleCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                outcome.set("ok");
            }

            @Override
            public void onError(int code, String error) {
                outcome.set("error " + code);
            }

            @Override
            public void onProgress(int status, String info) {
                progress.add(status + ":" + info);
            }
        });
        ApiTestSupport.awaitMain(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void appletPackageIsUnpackedOnceIntoItsSourceFolder() throws Exception {
        File archive = new File(app.getCacheDir(), "demo.zip");
        byte[] bytes = ApiTestSupport.zip("app-service.js", "service");
        Files.write(archive.toPath(), bytes);
        FinAppInfo info = info("release", 1);
        info.setAppPath(archive.getAbsolutePath());
        // The sync takes its package from this local archive path instead of the store; the md5
        // tells versions apart.
        info.setMd5("md5-1");
        AppHost host = host(info);

        List<String> progress = new ArrayList<>();
        assertEquals("ok", sync(host, progress));
        // Two progress reports: 103 with a null info, then 104 with the archive's size in bytes.
        assertEquals(List.of("103:null", "104:" + bytes.length), progress);
        // The unpacked files go to the source folder for this store, framework version and applet
        // id.
        File source = StorageUtil.getMiniAppSourceDir(app, storeConfig.getStoreName(), "1.0.0", "demo");
        assertEquals("service", new String(Files.readAllBytes(new File(source, "app-service.js").toPath()), StandardCharsets.UTF_8));
        // The sync posts its success before it records what it unpacked: wait for the record.
        ApiTestSupport.awaitMain(() -> StorageUtil.getUnzippedInfo(app, storeConfig.getStoreName(), "1.0.0", "demo") != null);

        progress.clear();
        assertEquals("ok", sync(host, progress));
        // The unpacked-info record from the first sync lets this second sync skip unpacking, so no
        // progress is reported.
        assertTrue("the same version is not unpacked again", progress.isEmpty());

        info.setMd5("md5-2");
        info.setAppPath(null);
        // A new md5 with no archive path ends in error 13015.
        assertEquals("error 13015", sync(host, progress));
    }
}
