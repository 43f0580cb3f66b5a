package com.syvonix.lib.applet.modules.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvonix.lib.applet.client.FinAppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class FLogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void debugAppletWritesItsLogFileAndZipsIt() throws Exception {
        FinAppConfig config = new FinAppConfig();
        config.setDebugMode(true);
        // Debug mode on the config is the only difference from the release test's init, and it is
        // what turns logging on for app1.
        FLog.init(context, "app1", config);

        FLog.d("Tag", "opened");
        FLog.e("Tag", "failed", new IllegalStateException("boom"));

        assertTrue(FLog.isEnableLog());
        List<File> files = FLog.getLogFiles("app1");
        assertEquals(1, files.size());
        // Lines take the form level letter, slash, tag, colon, message, which is what the contains
        // checks below match.
        String text = new String(Files.readAllBytes(files.get(0).toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("D/Tag: opened"));
        assertTrue(text.contains("E/Tag: failed"));
        assertTrue(text.contains("IllegalStateException: boom"));

        File zip = new File(context.getCacheDir(), "log.zip");
        assertTrue(FLog.zipCurrentAppLogFile("app1", zip));
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            assertEquals(files.get(0).getName(), in.getNextEntry().getName());
        }
        assertFalse(FLog.zipCurrentAppLogFile("other", zip));
    }

    @Test
    public void releaseAppletWritesNoLogAndLevelFiltersLines() throws Exception {
        FLog.init(context, "app2", new FinAppConfig());
        FLog.e("Tag", "not written");
        assertFalse(FLog.isEnableLog());
        // With logging off, the file list is null, not an empty list.
        assertNull(FLog.getLogFiles("app2"));

        FLogConfig config = new FLogConfig();
        config.setAppId("app3");
        config.setEnableLog(true);
        config.setLogLevel(com.syvonix.xlog.XLogLevel.LEVEL_WARNING);
        // This config sets the log folder by hand instead of deriving it from a FinAppConfig.
        config.setLogPath(new File(context.getFilesDir(), "xlog").getPath());
        FLog.init(context, config);
        FLog.i("Tag", "below the level");
        FLog.w("Tag", "kept");
        String text = new String(Files.readAllBytes(FLog.getLogFiles("app3").get(0).toPath()), StandardCharsets.UTF_8);
        assertFalse(text.contains("below the level"));
        assertTrue(text.contains("W/Tag: kept"));
    }
}
