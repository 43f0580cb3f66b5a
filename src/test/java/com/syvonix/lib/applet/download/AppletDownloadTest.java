/*
 * Runs the real FinAppDownloader and FrameworkManager against a local StoreServer that serves
 * files from a temporary folder. startStore writes the key file, starts the server, points a
 * FinStoreConfig at it, installs that config through FinAppClient, and then resets the
 * StoreApiClient singleton. The download and fetchFramework helpers wrap the asynchronous
 * callbacks in a CompletableFuture and block on it, turning an error into "error <code>" so tests
 * can compare plain values. Each test writes only the files it needs into the folder before
 * calling.
 */
package com.syvonix.lib.applet.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.framework.FrameworkManager;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.store.StoreApiClient;
import com.syvonix.lib.applet.utils.StorageUtil;
import com.syvonix.storeserver.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** An applet's package and the framework fetched from the store server's replacement and kept. */
@RunWith(RobolectricTestRunner.class)
public class AppletDownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;
    private StoreServer server;
    private FinStoreConfig storeConfig;
    private FinAppConfig config;

    @Before
    public void startStore() throws Exception {
        folder = Files.createTempDirectory("store").toFile();
        // The key and secret in this file match the two passed to FinStoreConfig below.
        write("sdk-keys.properties", "test-key=test-secret\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server take any free port; baseUrl() reports the one it got.
        server = new StoreServer(0, folder);
        server.start();
        // Both URL fields point at the same local server, and the last argument selects MD5 for
        // checks.
        storeConfig = new FinStoreConfig("test-key", "test-secret", server.baseUrl(), server.baseUrl(), "", "", "MD5");
        config = new FinAppConfig();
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

    private static String md5(byte[] data) throws Exception {
        // The signum of 1 makes BigInteger read the digest as positive, and %032x pads it to 32
        // lowercase hex digits, keeping leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private FinApplet demo(String fileMd5) {
        FinApplet applet = new FinApplet();
        applet.setId("demo");
        applet.setAppletType("release");
        applet.setVersion("1.0.0");
        // The path after /files/ matches where the tests write demo.zip in the served folder.
        applet.setUrl(server.baseUrl() + "/files/applets/demo/demo.zip");
        applet.setFileMd5(fileMd5);
        return applet;
    }

    /** Starts the download and waits for its outcome: the file, or "error <code>". */
    private Object download(FinApplet applet) throws Exception {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        new FinAppDownloader(app, config, storeConfig).startAppletDownload(0, false, applet, "1.0.0", new FinCallback<File>() {
            @Override
            public void onSuccess(File result) {
                outcome.complete(result);
            }

            @Override
            public void onError(int code, String error) {
                outcome.complete("error " + code);
            }

            // Progress reports are ignored; only the final success or error completes the future.
            @Override
            public void onProgress(int status, String info) {
            }
        });
        // A download that never reports within 20 seconds throws here and fails the test instead
        // of hanging it.
        return outcome.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void packageIsDownloadedIntoItsArchiveAndAWrongMd5IsRefused() throws Exception {
        byte[] release = ApiTestSupport.zip("app.js", "release");
        write("applets/demo/demo.zip", release);

        File file = (File) download(demo(md5(release)));
        // The archive directory is derived from the store name, id, type, version and file MD5,
        // and the file inside it keeps the URL's last segment, demo.zip.
        String archive = StorageUtil.getArchivePath(app, storeConfig.getStoreName(), "demo", "release", "1.0.0", md5(release));
        assertEquals(new File(archive, "demo.zip").getAbsolutePath(), file.getAbsolutePath());
        assertArrayEquals(release, Files.readAllBytes(file.toPath()));

        // The server still serves the same zip, but the expected MD5 is that of other bytes, so
        // the mismatch ends in error 12018.
        assertEquals("error 12018", download(demo(md5("other".getBytes(StandardCharsets.UTF_8)))));
    }

    @Test
    public void appletWithoutAPackageUrlIsRefusedBeforeAnyRequest() throws Exception {
        FinApplet applet = demo("");
        applet.setUrl("");
        assertEquals("error 12012", download(applet));
        // The empty URL is refused before the server sees any request.
        assertTrue(server.requests.isEmpty());
    }

    private Object fetchFramework() throws Exception {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        new FrameworkManager(app, config, null).fetchFramework(storeConfig, new FinSimpleCallback<FrameworkInfo>() {
            @Override
            public void onSuccess(FrameworkInfo result) {
                outcome.complete(result);
            }

            @Override
            public void onError(int code, String error) {
                outcome.complete("error " + code);
            }
        });
        return outcome.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void latestFrameworkIsFetchedAndInstalled() throws Exception {
        // Each zip holds its own version as the content of framework.js, so reading the installed
        // file shows which zip was unpacked.
        write("framework/1.2.0.zip", ApiTestSupport.zip("framework.js", "1.2.0"));
        write("framework/1.10.0.zip", ApiTestSupport.zip("framework.js", "1.10.0"));

        FrameworkInfo info = (FrameworkInfo) fetchFramework();
        // 1.10.0 wins over 1.2.0, so versions are compared part by part as numbers; compared as
        // strings, "1.10.0" would sort first.
        assertEquals("1.10.0", info.getVersion());
        assertTrue(StorageUtil.isFrameworkExist(app, storeConfig.getStoreName(), "1.10.0"));
        File installed = StorageUtil.INSTANCE.getFrameworkDir(app, storeConfig.getStoreName(), "1.10.0");
        assertEquals("1.10.0", new String(Files.readAllBytes(new File(installed, "framework.js").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void storeWithoutAFrameworkFailsTheFetch() throws Exception {
        // With no framework files in the folder the fetch fails; only the "error " prefix is
        // fixed, and the outcome is the assertion message.
        Object outcome = fetchFramework();
        assertTrue(String.valueOf(outcome), String.valueOf(outcome).startsWith("error "));
    }
}
