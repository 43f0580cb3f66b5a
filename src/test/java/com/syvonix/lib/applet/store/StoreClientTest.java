package com.syvonix.lib.applet.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.modules.common.LicenseConfigManager;
import com.syvonix.lib.applet.modules.store.FinStore;
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache;
import com.syvonix.lib.applet.modules.store.FinStores;
import com.syvonix.lib.applet.report.ReportConfigRepository;
import com.syvonix.storeserver.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The SDK's store client against the store server's replacement, started on 127.0.0.1 here. */
@RunWith(RobolectricTestRunner.class)
public class StoreClientTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;
    private StoreServer server;
    private FinStoreConfig storeConfig;

    @Before
    public void startStore() throws Exception {
        folder = Files.createTempDirectory("store").toFile();
        write("sdk-keys.properties", "test-key=test-secret\n".getBytes(StandardCharsets.UTF_8));
        server = new StoreServer(0, folder);
        server.start();
        storeConfig = new FinStoreConfig("test-key", "test-secret", server.baseUrl(), server.baseUrl(), "", "", "MD5");
        FinAppConfig config = new FinAppConfig();
        config.setFinStoreConfigs(Collections.singletonList(storeConfig));
        FinAppClient.setFinAppConfig(config);
        StoreApiClient.INSTANCE.reset();
    }

    @After
    public void stopStore() {
        server.stop();
    }

    private void write(String path, byte[] content) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** Runs the main looper, where Retrofit delivers its callbacks, until done holds. */
    private static void awaitMain(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer from the store");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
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
        awaitMain(() -> answer.get() != null);
        assertEquals("false/true", answer.get());
        assertFalse(store.getLicenseConfigManager().isApiUrlValid());
        assertFalse(store.getLicenseConfigManager().isDeviceAllowed());
        assertEquals(Collections.singletonList("/api/v1/mop/runtime/license"), server.requests);
    }

    private ReportConfigCache fetchReportSettings(ReportConfigRepository repository) throws Exception {
        AtomicReference<ReportConfigCache> loaded = new AtomicReference<>();
        repository.checkReportConfigCache(loaded::set);
        awaitMain(() -> loaded.get() != null);
        return loaded.get();
    }

    @Test
    public void reportSettingsAreFetchedScaledAndKeptForADay() throws Exception {
        ReportConfigRepository repository = new ReportConfigRepository(app, new FinStore(app, storeConfig));
        ReportConfigCache settings = fetchReportSettings(repository);
        assertEquals(3_600_000L, settings.getReportInterval());
        assertEquals(20 * 1024, settings.getReportMsgSizeThreshold());
        assertEquals(50, settings.getReportCountThreshold());
        assertEquals(settings, fetchReportSettings(repository));
        assertEquals(Collections.singletonList("/api/v1/mop/runtime/data-report/config"), server.requests);
    }

    @Test
    public void refusedReportSettingsFallBackToTheDefaults() throws Exception {
        FinStoreConfig unknown = new FinStoreConfig("other-key", "other-secret", server.baseUrl(), server.baseUrl(), "", "", "MD5");
        ReportConfigCache settings = fetchReportSettings(new ReportConfigRepository(app, new FinStore(app, unknown)));
        assertEquals(43_200_000L, settings.getReportInterval());
        assertEquals(100, settings.getReportCountThreshold());
        assertTrue(settings.getCacheTime() > 0);
    }
}
