/*
 * Runs the SDK's store client against a local StoreServer that serves a temp folder. Each test
 * lays out files there (key file, applet packages with info.json, framework zips) and sends real
 * requests through FinStore, ReportConfigRepository or the Retrofit APIs from StoreApiProvider. It
 * then checks the replies, and checks what the server received through server.requests and
 * server.lastBodies. Signed requests use test-secret with MD5, matching the key file written
 * before the server starts. Asynchronous answers are awaited on the main looper with
 * ApiTestSupport.awaitMain.
 */
package com.syvonix.lib.applet.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.framework.FrameworkStore;
import com.syvonix.lib.applet.gray.GrayVersionManager;
import com.syvonix.lib.applet.modules.ext.OkHttpExtKt;
import com.syvonix.lib.applet.utils.StorageUtil;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.common.LicenseConfigManager;
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq;
import com.syvonix.lib.applet.modules.store.FinStore;
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache;
import com.syvonix.lib.applet.modules.store.FinStores;
import com.syvonix.lib.applet.report.ReportConfigRepository;
import com.syvonix.lib.applet.rest.model.ApiResponse;
import com.syvonix.lib.applet.rest.model.AppletInfoReq;
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt;
import com.syvonix.lib.applet.rest.model.EncryptInfo;
import com.syvonix.lib.applet.rest.model.Exp;
import com.syvonix.lib.applet.rest.model.FinStoreApp;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq;
import com.syvonix.lib.applet.store.api.RequestClient;
import com.syvonix.lib.applet.store.api.StoreApiProvider;
import com.syvonix.storeserver.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Response;

/** The SDK's store client against the store server's replacement, started on 127.0.0.1 here. */
@RunWith(RobolectricTestRunner.class)
public class StoreClientTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;
    private StoreServer server;
    private FinStoreConfig storeConfig;

    @Before
    public void startStore() throws Exception {
        // Each test gets a fresh temp folder, so packages published by one test are not seen by
        // another.
        folder = Files.createTempDirectory("store").toFile();
        // The key file pairs the SDK key test-key with test-secret; in the favourites test, a sign
        // made with another secret is refused with 403.
        write("sdk-keys.properties", "test-key=test-secret\n".getBytes(StandardCharsets.UTF_8));
        server = new StoreServer(0, folder);
        server.start();
        // useStore returns the store config for this server; its JSON goes with each API call
        // below, and its store name picks the install folders.
        storeConfig = ApiTestSupport.useStore(server);
    }

    @After
    public void stopStore() {
        // The gray handler is static on FinAppClient and one test sets it, so it is cleared here
        // to keep it from choosing versions in later tests.
        FinAppClient.setGrayVersionHandler(null);
        server.stop();
    }

    private void write(String path, byte[] content) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    @Test
    public void licenceRequestIsRefusedAndNothingIsAllowed() throws Exception {
        FinStore store = new FinStores(app, FinAppClient.getFinAppConfig()).getStore(server.baseUrl());
        AtomicReference<String> answer = new AtomicReference<>();
        store.getLicenseConfigManager().checkLicense(new LicenseConfigManager.OnFinishedListener() {
            @Override
            public void onFinished(boolean isPass, boolean isFromServer) {
                answer.set(isPass + "/" + isFromServer);
            }
        });
        // checkLicense answers asynchronously, so the main looper runs until the listener stores
        // its answer; "false/true" means the licence did not pass and the verdict came from the
        // server.
        ApiTestSupport.awaitMain(() -> answer.get() != null);
        assertEquals("false/true", answer.get());
        assertFalse(store.getLicenseConfigManager().isApiUrlValid());
        assertFalse(store.getLicenseConfigManager().isDeviceAllowed());
        // Exactly one request reached the server, so no other store call followed the refusal.
        assertEquals(Collections.singletonList("/api/v1/mop/runtime/license"), server.requests);
    }

    private ReportConfigCache fetchReportSettings(ReportConfigRepository repository) throws Exception {
        // The repository hands its settings to the callback, and the helper waits on the main
        // looper until they arrive.
        AtomicReference<ReportConfigCache> loaded = new AtomicReference<>();
        repository.checkReportConfigCache(loaded::set);
        ApiTestSupport.awaitMain(() -> loaded.get() != null);
        return loaded.get();
    }

    @Test
    public void reportSettingsAreFetchedScaledAndKeptForADay() throws Exception {
        ReportConfigRepository repository = new ReportConfigRepository(app, new FinStore(app, storeConfig));
        ReportConfigCache settings = fetchReportSettings(repository);
        // Values are in milliseconds and bytes: 3,600,000 ms is one hour, and 20 × 1024 is 20,480
        // bytes.
        assertEquals(3_600_000L, settings.getReportInterval());
        assertEquals(20 * 1024, settings.getReportMsgSizeThreshold());
        assertEquals(50, settings.getReportCountThreshold());
        // The second fetch returns equal settings while the server still saw a single request, so
        // the repository answered from its cache.
        assertEquals(settings, fetchReportSettings(repository));
        assertEquals(Collections.singletonList("/api/v1/mop/runtime/data-report/config"), server.requests);
    }

    @Test
    public void refusedReportSettingsFallBackToTheDefaults() throws Exception {
        // other-key is not in the server's key file, so the config request is refused.
        FinStoreConfig unknown = new FinStoreConfig("other-key", "other-secret", server.baseUrl(), server.baseUrl(), "", "", "MD5");
        ReportConfigCache settings = fetchReportSettings(new ReportConfigRepository(app, new FinStore(app, unknown)));
        // The defaults: 43,200,000 ms is twelve hours, the count threshold is 100, and they carry
        // a cache time above 0.
        assertEquals(43_200_000L, settings.getReportInterval());
        assertEquals(100, settings.getReportCountThreshold());
        assertTrue(settings.getCacheTime() > 0);
    }

    private static String md5(byte[] data) throws Exception {
        // Gives the lower-case hex MD5 of raw bytes, padded to 32 digits, for comparison with the
        // checksums the server reports.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** An applet "demo" (code "code-1"), version 1.0.0, with a gray 1.1.0 for userGroup=beta. */
    private byte[] publishDemo() throws Exception {
        // The release zip's bytes are returned so tests can compare the reported checksum with
        // their MD5.
        byte[] release = ApiTestSupport.zip("app.js", "release");
        write("applets/demo/demo.zip", release);
        write("applets/demo/demo-gray.zip", ApiTestSupport.zip("app.js", "gray"));
        // info.json ties code-1 to demo.zip and names the gray package for userGroup=beta; as the
        // assertions show, the appId demo and the download URL follow the folder.
        write("applets/demo/info.json", ("{\"name\":\"Demo\",\"version\":\"1.0.0\",\"codeId\":\"code-1\",\"file\":\"demo.zip\","
                + "\"gray\":{\"key\":\"userGroup\",\"value\":\"beta\",\"version\":\"1.1.0\",\"file\":\"demo-gray.zip\"}}")
                .getBytes(StandardCharsets.UTF_8));
        return release;
    }

    private AppletInfoReq infoRequest(String codeId) {
        AppletInfoReq req = new AppletInfoReq(server.baseUrl(), codeId, Collections.emptyList(),
                Collections.singletonList(new AppletInfoReqExt("userId", "user-1")), "release");
        // The sign is computed from the fields already set, so a request changed afterwards has to
        // be signed again, as the encrypted test does after setting the uuid.
        req.generateSign("test-secret", "MD5");
        return req;
    }

    @Test
    public void appletInfoByCodeCarriesThePackageChecksumAndIsNotResentWhenUnchanged() throws Exception {
        byte[] release = publishDemo();
        // Each Retrofit call takes the store config as JSON made with the SDK's Gson.
        String config = CommonKt.getGSon().toJson(storeConfig);
        Response<ApiResponse<FinStoreApp>> reply =
                StoreApiProvider.getV2Api().plainRequest(config, "device-1", null, "", infoRequest("code-1")).execute();
        FinStoreApp app = reply.body().getData();
        assertEquals("demo", app.getAppId());
        assertEquals(md5(release), app.getFileMd5());
        assertEquals(server.baseUrl() + "/files/applets/demo/demo.zip", app.getUrl());
        // The reply's hashcode identifies this info; sending it back with the same request returns
        // no data, since nothing changed.
        String hashcode = reply.body().getHashcode();
        ApiResponse<FinStoreApp> again =
                StoreApiProvider.getV2Api().plainRequest(config, "device-1", hashcode, "", infoRequest("code-1")).execute().body();
        assertEquals(null, again.getData());
        // An unknown code ID is answered with HTTP 404, not with empty data.
        assertEquals(404, StoreApiProvider.getV2Api().plainRequest(config, "device-1", null, "", infoRequest("no-such-code")).execute().code());
    }

    @Test
    public void encryptedAppletInfoOpensOnlyWithTheStoreSecret() throws Exception {
        publishDemo();
        AppletInfoReq req = infoRequest("code-1");
        // The uuid set here comes back inside the encrypted payload.
        req.setUuid("uuid-1");
        req.generateSign("test-secret", "MD5");
        EncryptInfo<FinStoreApp> sealed = StoreApiProvider.getV1Api()
                .encryptedRequest(CommonKt.getGSon().toJson(storeConfig), "device-1", null, "", req).execute().body().getData();
        EncryptInfo.Decrypted<FinStoreApp> opened = sealed.decryptInfo("test-secret", FinStoreApp.class);
        assertEquals("uuid-1", opened.getUuid());
        assertEquals("demo", opened.getData().getAppId());
        // A wrong secret does not throw; it gives an empty uuid.
        assertEquals("", sealed.decryptInfo("wrong-secret", FinStoreApp.class).getUuid());
    }

    private FinStoreApp grayVersion() throws Exception {
        // The gray params are GrayVersionManager's configs for demo: the base info, plus whatever
        // the FinAppClient gray handler returns, as the two calls in the gray test show.
        GrayAppletVersionReq req = new GrayAppletVersionReq("demo", GrayVersionManager.INSTANCE.getGrayVersionConfigs("demo"), new Exp());
        req.generateSign("test-secret", "MD5");
        return StoreApiProvider.getV2Api().plainGrayRequest(CommonKt.getGSon().toJson(storeConfig), "device-1", null, req).execute().body().getData();
    }

    @Test
    public void grayReleaseParametersAreSentAndChooseTheVersion() throws Exception {
        publishDemo();
        FinAppClient.setApplication(app);
        // With base info only, no param matches the gray rule, so the server keeps 1.0.0.
        GrayVersionManager.INSTANCE.collectBaseInfo();
        assertEquals("1.0.0", grayVersion().getVersion());
        // lastBodies keeps the last body received per path; its version field holds the gray
        // params sent.
        String sent = server.lastBodies.get("runtime/applet/gray").get("version").toString();
        assertTrue(sent, sent.contains("{\"key\":\"aRunTimeVer\",\"value\":\"2.48.1\"}"));

        // The handler adds userGroup=beta, which matches the gray rule in info.json, so the server
        // picks 1.1.0 and the gray package.
        FinAppClient.setGrayVersionHandler(appId -> Collections.singletonList(new GrayAppletVersionConfig("userGroup", "beta")));
        FinStoreApp gray = grayVersion();
        assertEquals("1.1.0", gray.getVersion());
        assertTrue(gray.getInGrayRelease());
        assertEquals(md5(Files.readAllBytes(new File(folder, "applets/demo/demo-gray.zip").toPath())), gray.getFileMd5());
    }

    @Test
    public void latestFrameworkInfoPlainAndEncryptedThenDownloadedAndInstalled() throws Exception {
        write("framework/1.2.0.zip", ApiTestSupport.zip("framework.js", "1.2.0"));
        // 1.10.0 wins over 1.2.0 only if versions compare part by part as numbers; as strings,
        // "1.2.0" sorts after "1.10.0".
        write("framework/1.10.0.zip", ApiTestSupport.zip("framework.js", "1.10.0"));
        String config = CommonKt.getGSon().toJson(storeConfig);
        FrameworkInfo info = StoreApiProvider.getV1Api().getFrameworkInfo(config, "", "", "2.48.1").execute().body().getData();
        assertEquals("1.10.0", info.getVersion());
        assertEquals(md5(ApiTestSupport.zip("framework.js", "1.10.0")), info.getDownMd5());
        // The encrypted call gives the same info as the plain one and echoes uuid-2 inside the
        // payload.
        EncryptInfo.Decrypted<FrameworkInfo> opened = StoreApiProvider.getV2Api()
                .getEncryptedFrameworkInfo(config, "", "", "2.48.1", "uuid-2").execute().body().getData()
                .decryptInfo("test-secret", FrameworkInfo.class);
        assertEquals("uuid-2", opened.getUuid());
        assertEquals(info.getDownUrl(), opened.getData().getDownUrl());

        // The package, fetched with the store's headers, matches downMd5 and installs.
        okhttp3.Request download = OkHttpExtKt.addCommonHeaders(new okhttp3.Request.Builder(), "test-key", "", "MD5").url(info.getDownUrl()).build();
        File archive = new File(app.getCacheDir(), "framework.zip");
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(download).execute()) {
            Files.write(archive.toPath(), response.body().bytes());
        }
        assertEquals(info.getDownMd5(), md5(Files.readAllBytes(archive.toPath())));
        // installFramework unpacks the archive into the store's folder for 1.10.0 and records the
        // info that loadFrameworkInfo reads back.
        assertTrue(FrameworkStore.installFramework(app, storeConfig, archive, info));
        assertEquals("1.10.0", FrameworkStore.loadFrameworkInfo(app, storeConfig.getStoreName()).getVersion());
        File installed = StorageUtil.INSTANCE.getFrameworkDir(app, storeConfig.getStoreName(), "1.10.0");
        assertEquals("1.10.0", new String(Files.readAllBytes(new File(installed, "framework.js").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void favouriteStateAddCancelAndList() throws Exception {
        publishDemo();
        String config = CommonKt.getGSon().toJson(storeConfig);
        RequestClient api = StoreApiProvider.getV1Api();
        assertFalse(api.getFavoriteState(config, "demo", "user-1", "").execute().body().getData().isFavorite());
        AppletFavoriteStateChangeReq add = new AppletFavoriteStateChangeReq("demo", "user-1", "");
        add.generateSign("test-secret", "MD5");
        // Adding and cancelling need a sign made with test-secret; the state and list calls go
        // unsigned.
        assertEquals(200, api.addFavorite(config, add).execute().code());
        assertTrue(api.getFavoriteState(config, "demo", "user-1", "").execute().body().getData().isFavorite());
        assertEquals("Demo", api.getFavoriteList(config, "user-1", "", 1, 10).execute().body().getData().getList().get(0).getName());
        AppletFavoriteStateChangeReq forged = new AppletFavoriteStateChangeReq("demo", "user-1", "");
        forged.generateSign("not-the-secret", "MD5");
        // The forged cancel is refused with 403 and the favourite stays, so the real cancel still
        // has something to remove.
        assertEquals(403, api.cancelFavorite(config, forged).execute().code());
        AppletFavoriteStateChangeReq cancel = new AppletFavoriteStateChangeReq("demo", "user-1", "");
        cancel.generateSign("test-secret", "MD5");
        assertEquals(200, api.cancelFavorite(config, cancel).execute().code());
        assertEquals(0, api.getFavoriteList(config, "user-1", "", 1, 10).execute().body().getData().getTotal());
    }
}
