package com.syvonix.lib.applet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.cache.AppletCache;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.page.view.webview.FinWebViewClient;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.webview.WebKitWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** An applet's files where they are not unpacked (its held package files, the framework's stream package) and its finfile:// files. */
@RunWith(RobolectricTestRunner.class)
public class PackageFilesTest {

    private FragmentActivity activity;
    private Host host;
    private FinAppInfo info;
    private String storeName;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "filesapp");
        info = host.getFinAppInfo();
        info.setFrameworkVersion("1.0.0");
        storeName = info.getFinStoreConfig().getStoreName();
        // AppletCache is a shared singleton whose stream-load flags would otherwise carry over
        // from earlier tests.
        AppletCache.INSTANCE.reset();
    }

    @Test
    public void filesOfAnAppletHeldAsPackageFilesAreRestoredAndServedFromThem() throws Exception {
        write(StorageUtil.getAppletFile(activity, storeName, "1.0.0", "filesapp"),
                zip("service.html", "<html>service</html>"));
        info.setPackages(Collections.singletonList(
                new Package("sub", "sub/", null, "sub.zip", null, null, null, null, false)));
        write(StorageUtil.getSubpackageFile(activity, storeName, "1.0.0", "filesapp", "sub"), zip("sub/a.js", "a"));
        // Marks filesapp as stream-loaded, so its files are read from the held package files.
        AppletCache.INSTANCE.setStreamLoadApplet("filesapp", true);
        AppConfig appConfig = host.getAppConfig();

        // copyFile extracts one entry of the applet zip into the pending source file, and returns
        // false for a name the zip lacks.
        assertTrue(PackageFiles.INSTANCE.copyFile(host, "service.html"));
        assertEquals("<html>service</html>", read(appConfig.getMiniAppSourcePendingFile(activity, "service.html")));
        assertFalse(PackageFiles.INSTANCE.copyFile(host, "missing.html"));

        String source = appConfig.getMiniAppSourcePath(activity);
        assertEquals("a", body(PackageFiles.INSTANCE.readResponse(host, "file://" + source + "/sub/a.js?v=1", appConfig)));
        assertNull(PackageFiles.INSTANCE.readResponse(host, source + "/sub/none.js", appConfig));
    }

    @Test
    public void aStreamLoadedFrameworksFilesComeFromItsStreamPackage() throws Exception {
        AppConfig appConfig = host.getAppConfig();
        write(appConfig.getStreamLoadFrameworkFile(activity), zip("view.html", "view", "script/console.js", "console"));
        // Without framework info naming an ftpkg URL, stream loading is off and the package on
        // disk is not consulted.
        assertFalse(PackageFiles.INSTANCE.isStreamLoadEnabled(info, activity));
        assertFalse(PackageFiles.INSTANCE.hasFile(info, activity, "/script/console.js"));

        FrameworkInfo framework = new FrameworkInfo();
        framework.setVersion("1.0.0");
        framework.setFtpkgUrl("http://127.0.0.1/framework.ftpkg");
        info.setFrameworkInfo(framework);

        // Setting ftpkgUrl turns it on; hasFile then answers from the package entries, with
        // /script/console.js matching the entry script/console.js.
        assertTrue(PackageFiles.INSTANCE.isStreamLoadEnabled(info, activity));
        assertTrue(PackageFiles.INSTANCE.hasFile(info, activity, "/script/console.js"));
        assertFalse(PackageFiles.INSTANCE.hasFile(info, activity, "/script/other.js"));
        String frameworkDir = appConfig.getFrameworkDir(activity).getAbsolutePath();
        // Paths under the framework folder map to package entries, the ?x=1 query is ignored, and
        // an absent entry gives null.
        assertEquals("view", body(PackageFiles.INSTANCE.loadStreamResponse(activity, frameworkDir + "/view.html?x=1", appConfig)));
        assertNull(PackageFiles.INSTANCE.loadStreamResponse(activity, frameworkDir + "/none.html", appConfig));
    }

    @Test
    public void pagesGetTheAppletsFinfileFilesAndNothingOutsideItsFolders() throws Exception {
        AppConfig appConfig = host.getAppConfig();
        // getLocalFileAbsolutePath maps the finfile URL to the file the page will ask for.
        File file = new File(appConfig.getLocalFileAbsolutePath(activity, "finfile://usr/notes/a.txt"));
        write(file, "hello".getBytes(StandardCharsets.UTF_8));
        FinWebViewClient client = new FinWebViewClient(host, null);
        WebKitWebView webView = new WebKitWebView(activity, new FinAppConfig());

        WebResourceResponse response = client.shouldInterceptRequest(webView, "finfile://usr/notes/a.txt?t=1");
        assertEquals("hello", body(response));
        // The response allows any origin.
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertNull(client.shouldInterceptRequest(webView, "finfile://usr/notes/none.txt"));
        // A path whose .. segments climb out of the applet's folders gives null.
        assertNull(client.shouldInterceptRequest(webView, "finfile://usr/../../../notes/a.txt"));
        assertNull(client.shouldInterceptRequest(webView, "https://example.invalid/a.txt"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aTempUrlThatSkipsPastItsFilesEndServesNothing() throws Exception {
        File file = new File(activity.getCacheDir(), "frame.bin");
        write(file, "hello".getBytes(StandardCharsets.UTF_8));
        // The temp URL carries skip=9 for a 5-byte file, so the offset lies past the end and the
        // body is empty rather than an error.
        String url = FinFileResourceUtil.INSTANCE.createTempUrl(file, new kotlin.Pair[]{new kotlin.Pair<>("skip", "9")});
        assertEquals("", body(FinFileResourceUtil.INSTANCE.getFinFileResource(host, url)));
    }

    private static void write(File file, byte[] content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Reads the response stream until read returns -1.
     */
    private static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = response.getData().read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    /**
     * Arguments alternate entry name and content; an odd count makes namesAndContents[i + 1] throw
     * ArrayIndexOutOfBoundsException.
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
}
