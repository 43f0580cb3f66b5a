/*
 * Serves two in-memory zips, __APP__ and sub, from a StoreServer on a temp folder, and builds a
 * PackageManager2 through a ComponentHost's FinContext for each test. Tests ask for packages by
 * page path or by package, then check the names returned, the files unpacked into the source dir,
 * and the error and progress codes. For a local applet the file comes instead from an offline
 * factory named by class in the intent's finAppConfig. The factories answer from the static
 * FactoryAnswers, which startStore resets, and Result collects each callback while await pumps the
 * main looper.
 */
package com.syvonix.lib.applet.internal.packages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.cache.AppletCache;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.main.host.ComponentHost;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.sdk.component.ComponentCallback;
import com.syvonix.storeserver.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** An applet's packages: fetched from the store server (on 127.0.0.1) or from the host's offline factory, and unpacked. */
@RunWith(RobolectricTestRunner.class)
public class PackageManager2Test {

    /**
     * Used both as the applet id and as the folder under applets, so the URLs that info builds
     * point at the files startStore writes.
     */
    private static final String APP_ID = "pkgapp";

    private File folder;
    private StoreServer server;
    /**
     * Kept so tests can compare downloaded bytes and compute the md5 the packages declare.
     */
    private byte[] appZip;
    private byte[] subZip;

    @Before
    public void startStore() throws Exception {
        folder = Files.createTempDirectory("store").toFile();
        // zip takes names and contents in pairs. The main package holds the index page and a
        // sub-package config, and the sub package holds one page and a service script.
        appZip = zip("pages/index/index.html", "index", "__subPackageConfig.json", "{\"links\":[]}");
        subZip = zip("sub/pages/a.html", "a", "appservice.app.js", "sub service");
        write("applets/" + APP_ID + "/__APP__.zip", appZip);
        write("applets/" + APP_ID + "/sub.zip", subZip);
        server = new StoreServer(0, folder);
        server.start();
        // Factory state is static, so it is cleared here or one test's file and call count would
        // carry into the next.
        FactoryAnswers.reset();
    }

    @After
    public void stopStore() {
        server.stop();
    }

    @Test
    public void aSubPackagePageFetchesTheMainAndItsPackageFromTheStoreAndUnpacksThem() throws Exception {
        // Not local and given no factory, so packages come from the store.
        PackageManager2 manager = manager(info(false), null);
        Result<List<Package>> result = new Result<>();

        manager.getPackagesByPath("sub/pages/a.html", result, false, true);
        result.await();

        // A sub-package page brings the main package with it, listed first.
        assertEquals(Arrays.asList("__APP__", "sub"), names(result.value));
        File source = manager.getMiniAppSourceDir();
        assertEquals("index", read(new File(source, "pages/index/index.html")));
        // The sub package's script is unpacked under a name led by that package's sub_, while
        // pages keep their paths.
        assertEquals("sub service", read(new File(source, "sub_appservice.app.js")));
        // The main package's sub-package config is kept too, under a name led by __APP__.
        assertTrue(new File(source, "__APP___subPackageConfig.json").isFile());
        assertTrue(manager.isUnzipped(manager.findPackage("sub")));
        // Progress codes 101 to 104 must all have been reported before the answer; other codes may
        // appear as well.
        assertTrue(result.progress.containsAll(Arrays.asList(101, 102, 103, 104)));
    }

    @Test
    public void theLaunchPagesPackagesAreReadyWhenTheAppletStarts() throws Exception {
        FinAppInfo info = info(false);
        // The launch path has a leading slash and no .html, yet it is matched to the sub package's
        // page.
        info.setStartParams(new FinAppInfo.StartParams("/sub/pages/a", null, null, null));
        PackageManager2 manager = manager(info, null);
        Result<List<Package>> result = new Result<>();

        manager.initPackages(result);
        result.await();

        assertEquals(Arrays.asList("__APP__", "sub"), names(result.value));
        // initPackages has both the main package and the launch page's package unpacked by the
        // time it answers.
        assertTrue(manager.isUnzipped(manager.getAppPackage()));
        assertTrue(manager.isUnzipped(manager.findPackage("sub")));
    }

    @Test
    public void anArchiveWhoseMd5NoLongerMatchesIsFetchedAgain() throws Exception {
        PackageManager2 manager = manager(info(false), null);
        Package app = manager.getAppPackage();
        // This is where the main package's archive is kept, and a file with the wrong content is
        // planted there before the fetch.
        File archive = manager.getPackageFile(app, null);
        archive.getParentFile().mkdirs();
        Files.write(archive.toPath(), "stale".getBytes(StandardCharsets.UTF_8));
        Result<List<Package>> result = new Result<>();

        // A page path without .html still maps to the main package alone.
        manager.getPackagesByPath("pages/index/index", result, false, true);
        result.await();

        assertEquals(Collections.singletonList("__APP__"), names(result.value));
        // The md5 of the planted bytes differs from the declared md5 of appZip, so the manager
        // downloads again and the archive ends up byte for byte equal to appZip.
        assertArrayEquals(appZip, Files.readAllBytes(archive.toPath()));
    }

    @Test
    public void pagesInNoPackageAndNamelessPackagesAreRefused() throws Exception {
        PackageManager2 manager = manager(info(false), null);
        Result<List<Package>> blank = new Result<>();
        // Not awaited: a blank path is refused with 13001 before getPackagesByPath returns.
        manager.getPackagesByPath(" ", blank, false, true);
        assertEquals(13001, blank.code);

        Result<List<Package>> unknown = new Result<>();
        // A path that no package lists gets the same 13001.
        manager.getPackagesByPath("other/page.html", unknown, false, true);
        assertEquals(13001, unknown.code);

        Result<Package> nameless = new Result<>();
        // A package without a name is refused with 9000, also within the call.
        manager.getPackage(new Package(null, null, null, "x.zip", null, null, null, null, false), nameless);
        assertEquals(9000, nameless.code);

        // A trailing slash still finds sub, while an empty name finds nothing.
        assertEquals("sub", manager.findPackage("sub/").getName());
        assertNull(manager.findPackage(""));
    }

    @Test
    public void aDownloadThatLeavesNoCachedPackageIsRefused() throws Exception {
        PackageManager2 manager = manager(info(false), null);
        // Turns on the extend-package cache for this applet, after which the sub fetch is expected
        // to fail with 9000 and no package.
        AppletCache.INSTANCE.setExtendPkgCacheEnabled(APP_ID, true);
        Result<Package> result = new Result<>();

        manager.getPackage(manager.findPackage("sub"), result);
        result.await();

        assertEquals(9000, result.code);
        assertNull(result.value);
    }

    @Test
    public void aLocalAppletTakesItsPackageFromTheHostsFactory() throws Exception {
        // The factory will hand over a file with sub's own bytes, so its md5 matches the declared
        // one.
        FactoryAnswers.file = zipFile(subZip);
        PackageManager2 manager = manager(info(true), ZipFactory.class.getName());
        Result<Package> result = new Result<>();

        manager.getPackage(manager.findPackage("sub"), result);
        result.await();

        assertEquals("sub", result.value.getName());
        // On the factory path the sub page is found under sub/ in the source dir.
        assertEquals("a", read(new File(manager.getMiniAppSourceDir(), "sub/pages/a.html")));
        // The package's archive file exists once the factory has answered.
        assertTrue(manager.getPackageFile(result.value, null).isFile());
    }

    @Test
    public void theFactorysFileIsRefusedWhenItsMd5DiffersFromThePackages() throws Exception {
        // The factory hands over the main zip for sub, so the md5 check fails with 12019 and
        // nothing of sub is unpacked.
        FactoryAnswers.file = zipFile(appZip);
        PackageManager2 manager = manager(info(true), ZipFactory.class.getName());
        Result<Package> result = new Result<>();

        manager.getPackage(manager.findPackage("sub"), result);
        result.await();

        assertEquals(12019, result.code);
        assertFalse(new File(manager.getMiniAppSourceDir(), "sub/pages/a.html").exists());
    }

    @Test
    public void aFactoryThatGivesNothingIsAskedThreeTimesMoreThenRefused() throws Exception {
        PackageManager2 manager = manager(info(true), RetryingNullFactory.class.getName());
        Result<Package> result = new Result<>();

        manager.getPackage(manager.findPackage("sub"), result);
        result.await();

        // One first call plus three more, each answered with null, come before the error 13019.
        assertEquals(13019, result.code);
        assertEquals(4, FactoryAnswers.calls);
    }

    @Test
    public void aLocalAppletWithoutAFactoryIsRefused() throws Exception {
        // A local applet with no factory class in its config.
        PackageManager2 manager = manager(info(true), null);
        Result<Package> result = new Result<>();

        manager.getPackage(manager.findPackage("sub"), result);

        // Refused with 13018 within the call, with no looper run needed.
        assertEquals(13018, result.code);
    }

    /** The host's factory under test: hands over the file the test put in FactoryAnswers. */
    public static class ZipFactory extends AbsOfflinePackageFactory {
        @Override
        public void getPackageFile(Activity activity, FinAppInfo finAppInfo, Package pack, FinCallback<File> callback) {
            FactoryAnswers.calls++;
            callback.onSuccess(FactoryAnswers.file);
        }
    }

    /** A factory that has no file and lets the SDK ask again. */
    public static class RetryingNullFactory extends AbsOfflinePackageFactory {
        @Override
        public void getPackageFile(Activity activity, FinAppInfo finAppInfo, Package pack, FinCallback<File> callback) {
            FactoryAnswers.calls++;
            callback.onSuccess(null);
        }

        @Override
        public boolean retryIfError() {
            return true;
        }
    }

    /**
     * The SDK is given the factories only by class name, so the test has no instance to pass the
     * file through. Static fields carry it instead, and reset clears them.
     */
    private static final class FactoryAnswers {
        static File file;
        static int calls;

        static void reset() {
            file = null;
            calls = 0;
        }
    }

    /**
     * Both packages point at the store's files URL and declare the real md5 of their zips, so
     * store downloads pass the check and a wrong factory file does not.
     */
    private FinAppInfo info(boolean local) throws Exception {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(APP_ID);
        info.setAppType("release");
        info.setAppVersion("1.0.0");
        info.setMd5("md5-of-the-applet");
        info.setFrameworkVersion("1.0.0");
        info.setLocalApplet(local);
        info.setFinStoreConfig(new FinStoreConfig("test-key", "test-secret", server.baseUrl(), server.baseUrl(), "", "", "MD5"));
        String files = server.baseUrl() + "/files/applets/" + APP_ID + "/";
        info.setPackages(Arrays.asList(
                new Package("__APP__", "", Collections.singletonList("pages/index/index.html"), "__APP__.zip",
                        files + "__APP__.zip", md5(appZip), null, null, false),
                new Package("sub", "sub_", Collections.singletonList("sub/pages/a.html"), "sub.zip",
                        files + "sub.zip", md5(subZip), null, null, false)));
        return info;
    }

    /**
     * Each call builds a fresh activity and ComponentHost, so no two managers share a host, and
     * the FinContext is initialised before the package manager is read from it.
     */
    private static PackageManager2 manager(FinAppInfo info, String factoryClass) {
        Intent intent = new Intent();
        // The factory's class name is the only setting given; without one the config is an empty
        // JSON object.
        intent.putExtra("finAppConfig", factoryClass == null ? "{}" : "{\"offlinePackageFactoryClass\":\"" + factoryClass + "\"}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        Host host = new ComponentHost(activity, info, false, false, null, null, "{}", "{}", new ComponentCallback() {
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
        host.getFinContext().init();
        return host.getFinContext().getPackageManager();
    }

    /** Records the callback's answer and the progress codes before it. */
    private static final class Result<T> implements FinCallback<T> {
        final List<Integer> progress = new ArrayList<>();
        /**
         * Written on whichever thread answers and read by await's loop on the test thread. Because
         * it is volatile, value and code, written before it, are visible once it reads true.
         */
        volatile boolean done;
        T value;
        /**
         * Stays 0 on success; tests read it only where an error is expected.
         */
        int code;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(int code, String error) {
            this.code = code;
            done = true;
        }

        @Override
        public void onProgress(int status, String info) {
            progress.add(status);
        }

        /** Runs the main looper (where answers may be posted) until the answer is there. */
        void await() throws InterruptedException {
            // Ten seconds without an answer throws, so a missing callback fails the test here
            // instead of at a later assertion.
            long deadline = System.currentTimeMillis() + 10_000;
            while (!done) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("no answer");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    private static List<String> names(List<Package> packages) {
        List<String> names = new ArrayList<>();
        for (Package pack : packages) {
            names.add(pack.getName());
        }
        return names;
    }

    private void write(String path, byte[] content) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private File zipFile(byte[] content) throws Exception {
        // Made inside the store folder, which startStore creates anew for each test.
        File file = File.createTempFile("factory", ".zip", folder);
        Files.write(file.toPath(), content);
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Arguments alternate entry name and content and must come in pairs, because an odd count
     * leaves the last name with no content to read.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        // BigInteger with sign 1 keeps the digest positive, and %032x pads it to 32 hex digits, so
        // a digest whose first byte is 0x0a prints as 0a rather than losing its leading zero.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
