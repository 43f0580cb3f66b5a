/*
 * Feeds J2V8Downloader.install a saved file and checks where it leaves the library. A file that is
 * not a zip archive leaves none, so J2V8Support keeps refusing, while an archive holding
 * <arch>/libj2v8.so puts the library where J2V8Support finds it.
 */
package com.syvonix.lib.applet.service.j2v8.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.service.j2v8.J2V8Support;
import com.syvonix.lib.applet.utils.ImageUtils;
import com.syvonix.lib.applet.utils.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the J2V8 download leaves behind. Its addresses are outside hosts that no run reaches, so the
 * test hands install() the file a download would have saved.
 */
@RunWith(RobolectricTestRunner.class)
public class J2V8DownloaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Package main = new Package("main", "/", Collections.singletonList("pages/index/index"),
            null, null, null, null, null, false);

    /**
     * Writes the given bytes to j2v8Downloading in the J2V8 directory, creating the directory
     * first, and returns that file.
     */
    private File saved(byte[] content) throws Exception {
        File dir = new File(StorageUtil.getJ2V8Dir(context));
        dir.mkdirs();
        File file = new File(dir, "j2v8Downloading");
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void aFailedDownloadLeavesNoLibraryAndTheServiceOnTheWebView() throws Exception {
        new J2V8Downloader(context).install(saved("<html>gateway error</html>".getBytes(StandardCharsets.UTF_8)));
        assertFalse(new File(StorageUtil.getJ2V8SoPath(context, ImageUtils.getCPUArch())).exists());
        assertFalse(J2V8Support.isSupported(context, main));

        // the archive of a download that went through puts the library where J2V8Support looks
        File archive = saved(new byte[0]);
        // The empty file created above is overwritten by this zip stream.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // The entry path starts with the CPU architecture, matching the per-architecture path
            // that J2V8Support checks.
            zip.putNextEntry(new ZipEntry(ImageUtils.getCPUArch() + "/libj2v8.so"));
            zip.write(new byte[]{0x7f, 'E', 'L', 'F'});
        }
        // Closing the stream in try-with-resources completes the archive before install reads it.
        new J2V8Downloader(context).install(archive);
        assertTrue(J2V8Support.isSupported(context, main));
    }
}
