/*
 * Robolectric tests that drive FinAppManager against a local StoreServer, which serves a temp
 * folder of key and applet files. Before each test a fresh server is started and a single store
 * config is pointed at it. The API client is reset, the client is initialised, and only then is
 * the manager built; the server is stopped after the test. Outcomes are read from callbacks,
 * started activities, and the server's request log and last bodies, with waits that advance the
 * main looper for asynchronous work. The tests cover starts that fail at their checks, store
 * searches, used-applet records, finfile paths, licence checks, predownload, and private event
 * reports with their resends.
 */
package com.syvonix.lib.applet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.ipc.IpcCallbacks;
import com.syvonix.lib.applet.model.Error;
import com.syvonix.lib.applet.modules.store.FinAppletType;
import com.syvonix.lib.applet.sdk.api.FinFilePathType;
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest;
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest;
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest;
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse;
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest;
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse;
import com.syvonix.lib.applet.store.StoreApiClient;
import com.syvonix.lib.applet.utils.StorageUtil;
import com.syvonix.lib.applet.sdk.model.AppletStatus;
import com.syvonix.storeserver.StoreServer;

import com.google.gson.JsonObject;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.db.entity.ReportEvent;
import com.syvonix.lib.applet.model.AppletDownLoadInfo;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.common.EventRecordersKt;
import com.syvonix.lib.applet.modules.report.model.Event;
import com.syvonix.lib.applet.modules.report.model.EventKt;
import com.syvonix.lib.applet.modules.store.FinStores;
import com.syvonix.lib.applet.report.ReportEventStore;
import com.syvonix.lib.applet.report.PrivateReporter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** FinAppManager, the SDK's start and applet-list calls, against the store server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class FinAppManagerTest {

    /**
     * The test Application serves as the context for the manager, the store managers and the
     * shadow that records started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;
    private StoreServer server;
    private FinAppConfig config;
    private FinAppManager manager;

    /** What a callback was told: "ok:<result>" or "<code>:<message>". */
    private static final class Answer<T> implements FinCallback<T> {
        /**
         * Holds the last outcome so a test can poll it from another thread, while result keeps the
         * success value for assertions that read fields from it.
         */
        final AtomicReference<String> said = new AtomicReference<>();
        T result;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            // Success is written as "ok:" plus the result's toString and errors as code, colon,
            // message, so tests can check an error code with startsWith.
            said.set("ok:" + result);
        }

        @Override
        public void onError(int code, String error) {
            said.set(code + ":" + error);
        }

        @Override
        public void onProgress(int status, String info) {
        }
    }

    @Before
    public void startStore() throws Exception {
        // Each test gets its own folder, so key and applet files written by one test don't reach
        // another.
        folder = Files.createTempDirectory("store").toFile();
        // The key file decides which key pairs the store accepts; the resend tests rewrite it so
        // the configured key is no longer known.
        write("sdk-keys.properties", "test-key=test-secret\n");
        // The demo applet's info names its package file, which is the file the predownload test
        // expects to be fetched from the store.
        write("applets/demo/info.json", "{\"name\":\"Demo\",\"version\":\"1.0.0\",\"file\":\"demo.zip\",\"appClass\":\"tools\"}");
        write("applets/demo/demo.zip", "not read here");
        server = new StoreServer(0, folder);
        server.start();
        config = new FinAppConfig();
        // The single store config uses the server's base URL for both addresses, so every store
        // call in these tests goes to this server.
        config.setFinStoreConfigs(Collections.singletonList(
                new FinStoreConfig("test-key", "test-secret", server.baseUrl(), server.baseUrl(), "", "", "MD5")));
        config.setUserId("user-1");
        // The API client is a shared instance, so it is reset before init to drop anything left by
        // a previous test's server.
        StoreApiClient.INSTANCE.reset();
        FinAppClient.init(app, config);
        manager = new FinAppManager(app, config);
    }

    @After
    public void stopStore() {
        server.stop();
    }

    /**
     * Creates missing parent folders so nested applet paths can be written in one call.
     */
    private void write(String path, String content) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private Error startedFailure() {
        // A failed start opens a failure page whose intent carries the Error under the "error"
        // extra; if no page was started, the test fails with the message shown.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the failure page is opened", started);
        return (Error) started.getSerializableExtra("error");
    }

    @Test
    public void storeStartIsRefusedByTheSdkKeyCheck() throws Exception {
        Answer<String> answer = new Answer<>();
        // A start by app id; after the looper is idled, the callback has reported code 10000, the
        // failure page shows the same code, and the server never got an applet info request.
        manager.startApplet(app, IFinAppletRequest.fromAppId(server.baseUrl(), "demo"), answer, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("10000:" + app.getString(com.syvonix.lib.applet.R.string.fin_applet_sdk_init_fail), answer.said.get());
        assertEquals(10000, startedFailure().getErrCode());
        assertFalse("no applet information was asked for", server.requests.toString().contains("applet/info"));
    }

    @Test
    public void localInterfaceLocalQrCodeAndDecryptStartsFailAtTheirChecks() throws Exception {
        Answer<String> unknownStore = new Answer<>();
        // The API address matches no configured store, and the test expects code 11002, the same
        // code it gets for a QR code from another store.
        manager.startApplet(app, IFinAppletRequest.fromLocalInterface("http://127.0.0.1:1", "demo"), unknownStore, null);
        assertTrue(unknownStore.said.get().startsWith("11002:"));

        Answer<String> localInterface = new Answer<>();
        // The same route aimed at the configured store is refused with 11001 instead.
        manager.startApplet(app, IFinAppletRequest.fromLocalInterface(server.baseUrl(), "demo"), localInterface, null);
        assertTrue("offline key refused", localInterface.said.get().startsWith("11001:"));

        Answer<String> local = new Answer<>();
        // The local start points at paths that don't exist and also fails with 11001.
        LocalFinAppletRequest localRequest = IFinAppletRequest.fromLocal("demo", "/no/such/applet.zip", "/no/such/framework.zip");
        manager.startApplet(app, localRequest, local, null);
        assertTrue(local.said.get().startsWith("11001:"));

        Answer<String> qrCode = new Answer<>();
        manager.startApplet(app, IFinAppletRequest.fromQrCode("https://elsewhere.example/applet/abc"), qrCode, null);
        assertTrue("a code of no configured store", qrCode.said.get().startsWith("11002:"));

        Answer<String> decrypt = new Answer<>();
        // The payload doesn't decrypt, so the callback gets 9000 with the decrypt-failed message,
        // and the server holds no applet info body afterwards.
        manager.startApplet(app, IFinAppletRequest.fromDecrypt("bm90IGVuY3J5cHRlZA=="), decrypt, null);
        assertEquals("9000:" + app.getString(com.syvonix.lib.applet.R.string.fin_applet_error_code_applet_info_decrypt_failed),
                decrypt.said.get());
        assertNull("an unreadable code never reaches the store", server.lastBodies.get("runtime/applet/info"));
    }

    @Test
    public void startAppletInAssetsKeepsItsPackageCheck() {
        try {
            // Calling from the test's own package throws UnsupportedOperationException, and no
            // activity is started.
            manager.startAppletInAssets(app, new FinAppInfo(), false, false, new Answer<String>());
            fail("only the named package may start applets from assets");
        } catch (UnsupportedOperationException expected) {
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void searchAndBoundAppletsComeFromTheStore() throws Exception {
        Answer<SearchAppletResponse> search = new Answer<>();
        // Search by part of the name; awaitMain waits until the callback has stored an outcome
        // before the results are read.
        manager.searchApplets(new SearchAppletRequest(server.baseUrl(), "Dem"), search);
        ApiTestSupport.awaitMain(() -> search.said.get() != null);
        assertEquals(1, search.result.getTotal());
        assertEquals("demo", search.result.getList().get(0).getAppId());

        Answer<FetchBindAppletResponse> bound = new Answer<>();
        // Bound applets for the tools class in listed status; the one item reports the store
        // address it came from.
        manager.getBindApplets(new FetchBindAppletRequest(server.baseUrl(), "tools", AppletStatus.LISTED, false, 1, 20), bound);
        ApiTestSupport.awaitMain(() -> bound.said.get() != null);
        assertEquals(1, bound.result.getTotal());
        assertEquals(server.baseUrl(), bound.result.getItems().get(0).getApiServer());

        Answer<SearchAppletResponse> otherStore = new Answer<>();
        // A request to an unconfigured store reports 11002 before the call returns, so no wait is
        // needed.
        manager.searchApplets(new SearchAppletRequest("http://127.0.0.1:1", "Dem"), otherStore);
        assertTrue(otherStore.said.get().startsWith("11002:"));
    }

    @Test
    public void usedAppletsAreListedAndRemoved() {
        // The record is saved under the configured store's name with the server's address, then
        // its use is recorded for user-1, the user id set in the config.
        FinApplet applet = new FinApplet();
        applet.setId("demo");
        applet.setAppletType("release");
        applet.setNumberUsed(2);
        applet.setFinStoreName(config.getFinStoreConfigs().get(0).getStoreName());
        applet.setFrameworkVersion("1.0.0");
        applet.setApiUrl(server.baseUrl());
        StoreManager.Companion.getOrCreateInstance(app, false).getAppletStore().save(applet);
        StoreManager.Companion.getOrCreateInstance(app, false).getUsedAppletStore().recordUsage(applet, "user-1");

        assertTrue(manager.isUsedApplet("demo"));
        assertEquals("demo", manager.getUsedApplets().get(0).getId());

        // Removing the applet clears both the used check and the list.
        manager.removeUsedApplet("demo");
        assertFalse(manager.isUsedApplet("demo"));
        assertTrue(manager.getUsedApplets().isEmpty());

        // clearApplets forgets every applet, its use and its files
        StoreManager.Companion.getOrCreateInstance(app, false).getUsedAppletStore().recordUsage(applet, "user-1");
        // A folder created under the applets root shows that clearApplets deletes files on disk as
        // well as records.
        File applets = new File(StorageUtil.getAppletsRootDirectory(app));
        new File(applets, "kept").mkdirs();
        manager.clearApplets();
        assertFalse(manager.isUsedApplet("demo"));
        List<FinApplet> left = StoreManager.Companion.getOrCreateInstance(app, false).getAppletStore().loadAll();
        // After clearing, the store may answer null or an empty list, so both are accepted.
        assertTrue(left == null || left.isEmpty());
        assertFalse(new File(applets, "kept").exists());
    }

    @Test
    public void finFilePathsNameTheAppletsFolders() {
        // A temp path gets a generated "tmp_" name and keeps the source file's extension, while a
        // user path keeps its relative path under usr.
        String tmp = manager.generateFinFilePath("/sdcard/pic.png", FinFilePathType.TMP);
        assertTrue(tmp, tmp.startsWith("finfile://tmp_") && tmp.endsWith(".png"));
        assertEquals("finfile://usr/notes/a.txt", manager.generateFinFilePath("notes/a.txt", FinFilePathType.USR));

        // Mapping needs the applet's saved record; without one the result is null.
        assertNull("no such applet", manager.getFinFileAbsolutePath(app, "notes", "finfile://usr/notes/a.txt"));
        FinApplet applet = new FinApplet();
        applet.setId("notes");
        applet.setAppletType("release");
        applet.setFinStoreName("store");
        applet.setFrameworkVersion("1.0.0");
        StoreManager.Companion.getOrCreateInstance(app, false).getAppletStore().save(applet);
        String path = manager.getFinFileAbsolutePath(app, "notes", "finfile://usr/notes/a.txt");
        // With the record saved, the absolute path ends with the applet's relative path.
        assertTrue(path, path.endsWith("/notes/a.txt"));
        // A path without the finfile scheme is not mapped and gives null.
        assertNull("not a finfile path", manager.getFinFileAbsolutePath(app, "notes", "/sdcard/a.txt"));
        // This variant maps a file that doesn't exist yet, such as a target to be written.
        String target = manager.getFinFileAbsolutePathCanNoExist(app, "notes", "finfile://usr/notes/b.txt");
        assertTrue(target, target.endsWith("/notes/b.txt"));
    }

    @Test
    public void licenceIsAskedAtInitAndItsRefusalReported() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        // The outcome arrives through an IPC callback stub as a JSON string on success or as code
        // and message on error, and whichever comes in is kept.
        manager.checkLicenseConfig$ixy(server.baseUrl(), new IpcCallbacks.Stub() {
            @Override
            public void onSuccess(String json) {
                result.set(json);
            }

            @Override
            public void onError(int code, String message) {
                result.set(code + ":" + message);
            }

            @Override
            public void onCancel() {
            }
        });
        ApiTestSupport.awaitMain(() -> result.get() != null);
        // Against this server the JSON reports isLicenseRequestSuccess as false.
        assertFalse(new JSONObject(result.get()).getBoolean("isLicenseRequestSuccess"));
        // init asked too: one licence request from init, one from the check
        ApiTestSupport.awaitMain(() -> server.requests.stream().filter("/api/v1/mop/runtime/license"::equals).count() == 2);
    }

    @Test
    public void predownloadFetchesTheAppletsPackageFromTheStore() throws Exception {
        AtomicReference<List<AppletDownLoadInfo>> downloaded = new AtomicReference<>();
        // Predownload of one applet; on success each app id is listed with whether its package was
        // fetched.
        manager.downloadApplets(app, server.baseUrl(), Collections.singletonList("demo"), false,
                new FinSimpleCallback<List<AppletDownLoadInfo>>() {
                    @Override
                    public void onSuccess(List<AppletDownLoadInfo> result) {
                        downloaded.set(result);
                    }
                });
        ApiTestSupport.awaitMain(() -> downloaded.get() != null);
        assertEquals(Collections.singletonList(new AppletDownLoadInfo("demo", true)), downloaded.get());
        // The package was fetched from the file path named in the applet's info.
        assertTrue(server.requests.contains("/files/applets/demo/demo.zip"));

        Answer<String> otherStore = new Answer<>();
        // For an unconfigured store onError fires before the call returns; the callback forwards
        // it into an Answer so the same code format can be checked.
        manager.downloadApplets(app, "http://127.0.0.1:1", Collections.singletonList("demo"), new FinSimpleCallback<List<AppletDownLoadInfo>>() {
            @Override
            public void onError(int code, String error) {
                otherStore.onError(code, error);
            }
        });
        assertTrue(otherStore.said.get().startsWith("11002:"));
    }

    @Test
    public void launchEventsAreKeptAndPrivatelyReportedToTheStore() throws Exception {
        // Events are stored and queried by the store's base URL, and that URL also selects the
        // store they are reported to.
        ReportEventStore recorder = EventRecordersKt.getEventRecorder();
        // what the launch state records once the applet's first page shows
        recorder.insertDetailedEvent("demo", "1.0.0", 1, false, "1.0.0", "", server.baseUrl(), 120L, "",
                System.currentTimeMillis(), "cold_start", "pages/index", 1001);
        // The event is kept asynchronously, so the test waits until exactly one is stored.
        ApiTestSupport.awaitMain(() -> {
            List<ReportEvent> kept = recorder.queryEvents(server.baseUrl(), 10);
            return kept != null && kept.size() == 1;
        });
        // A cold start is stored with the event type applet_start.
        assertEquals("applet_start", recorder.queryEvents(server.baseUrl(), 10).get(0).getEventType());
        assertFalse("one event is under the count and the interval", server.requests.contains("/api/v1/mop/runtime/data-report/apm/private"));

        // the last report is an interval back: the kept events go to the store
        app.getSharedPreferences("fin_applet_persistent_values", 0).edit()
                .putLong(server.baseUrl() + "_lastReportTime", 1L).commit();
        // The reporter reads the last report time from the preference set just above, keyed by the
        // store URL plus _lastReportTime; commit writes it before this call runs.
        new PrivateReporter(app, config, new FinStores(app, config).getStore(server.baseUrl())).checkReport();
        JsonObject report = awaitPrivateReportBody();
        assertNotNull("the report reached the store's address", report);
        assertEquals("applet_start", report.getAsJsonObject("record").getAsJsonArray("events").get(0)
                .getAsJsonObject().get("event_name").getAsString());
        // Once the report has been sent, the kept events are gone.
        assertTrue(recorder.queryEvents(server.baseUrl(), 10).isEmpty());
    }

    @Test
    public void aPrivateReportCarriesEachEventsData() throws Exception {
        ReportEventStore recorder = EventRecordersKt.getEventRecorder();
        // A fixed timestamp lets the stored value and the reported value be compared exactly.
        recorder.insertDetailedEvent("demo", "1.0.0", 1, false, "1.0.0", "", server.baseUrl(), 120L, "",
                1_700_000_000_000L, "cold_start", "pages/index", 1001);
        ApiTestSupport.awaitMain(() -> {
            List<ReportEvent> kept = recorder.queryEvents(server.baseUrl(), 10);
            return kept != null && kept.size() == 1;
        });
        // the kept event reads back whole
        Event<Object> kept = EventKt.toEvent(recorder.queryEvents(server.baseUrl(), 10).get(0));
        assertEquals("demo", kept.getApplet_id());
        assertEquals(1_700_000_000_000L, kept.getTimestamp());

        app.getSharedPreferences("fin_applet_persistent_values", 0).edit()
                .putLong(server.baseUrl() + "_lastReportTime", 1L).commit();
        new PrivateReporter(app, config, new FinStores(app, config).getStore(server.baseUrl())).checkReport();
        // Each event in record.events carries applet_id, timestamp and a payload holding the page
        // path.
        JsonObject event = awaitPrivateReportBody().getAsJsonObject("record")
                .getAsJsonArray("events").get(0).getAsJsonObject();
        assertEquals("demo", event.get("applet_id").getAsString());
        assertEquals(1_700_000_000_000L, event.get("timestamp").getAsLong());
        assertEquals("pages/index", event.getAsJsonObject("payload").get("path").getAsString());
    }

    /** Lets the main thread's clock run, a second at a time, until the store holds a private report's body; that body, or null. */
    private JsonObject awaitPrivateReportBody() throws InterruptedException {
        // Polls for at most ten seconds of wall time. idleFor moves the main looper's clock a
        // second per round so delayed posts fire, and the short sleep gives background threads
        // time to run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (server.lastBodies.get("runtime/data-report/apm/private") == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        return server.lastBodies.get("runtime/data-report/apm/private");
    }

    /** The private reports the store was sent, refused or taken. */
    private long privateReports() {
        // Counts the private report paths while holding the log's lock, so the count is taken
        // against a list that can't change mid-count.
        synchronized (server.requests) {
            return server.requests.stream().filter("/api/v1/mop/runtime/data-report/apm/private"::equals).count();
        }
    }

    /** Lets the main thread's clock run, a second at a time, until the store was sent n private reports. */
    private void awaitPrivateReports(long n) throws InterruptedException {
        // The same loop with twenty seconds of wall time; it ends once n reports have been sent,
        // whether the store took them or not.
        long deadline = System.currentTimeMillis() + 20_000;
        while (privateReports() < n && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
    }

    @Test
    public void aBatchReportTheStoreRefusesIsSentAgain() throws Exception {
        // the last report is an interval back, and the store no longer knows the key: it refuses
        app.getSharedPreferences("fin_applet_persistent_values", 0).edit()
                .putLong(server.baseUrl() + "_lastReportTime", 1L).commit();
        write("sdk-keys.properties", "other-key=other-secret\n");
        ReportEventStore recorder = EventRecordersKt.getEventRecorder();
        // No checkReport call here: with the interval past, inserting the event is enough for a
        // report to go out.
        recorder.insertDetailedEvent("demo", "1.0.0", 1, false, "1.0.0", "", server.baseUrl(), 120L, "",
                System.currentTimeMillis(), "cold_start", "pages/index", 1001);
        awaitPrivateReports(1);
        // The batch leaves the kept events when it is sent, before the refusal comes back, so the
        // second send can't come from the kept events.
        assertTrue("the batch has left the kept events", recorder.queryEvents(server.baseUrl(), 10).isEmpty());

        awaitPrivateReports(2);
        // Exactly two by this point, so the refused batch was sent again only once.
        assertEquals(2, privateReports());
    }

    @Test
    public void aLargeEventTheStoreRefusesIsSentAgain() throws Exception {
        write("sdk-keys.properties", "other-key=other-secret\n");
        // a start event over the 10 KB above which the default settings send an event on its own
        ReportEventStore recorder = EventRecordersKt.getEventRecorder();
        // A page path of 12,000 characters pushes the event past that size.
        recorder.insertDetailedEvent("demo", "1.0.0", 1, false, "1.0.0", "", server.baseUrl(),
                120L, "", System.currentTimeMillis(), "cold_start", "pages/" + "p".repeat(12_000), 1001);
        awaitPrivateReports(1);
        // An event sent on its own is never kept: the query returns null, not an empty list.
        assertNull("the event is not kept", recorder.queryEvents(server.baseUrl(), 10));

        awaitPrivateReports(2);
        assertEquals(2, privateReports());
    }
}
