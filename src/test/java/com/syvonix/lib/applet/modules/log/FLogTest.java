package com.syvonix.lib.applet.modules.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvonix.xlog.XLogLevel;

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
    @Test
    public void writesAppletLogFileAboveLevelAndZipsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FLogConfig config = new FLogConfig();
        config.setAppId("app1");
        config.setEnableLog(true);
        config.setLogLevel(XLogLevel.LEVEL_INFO);
        config.setLogPath(new File(context.getFilesDir(), "xlog").getPath());
        FLog.init(context, config);

        FLog.d("Tag", "below the level");
        FLog.i("Tag", "opened");
        FLog.e("Tag", "failed", new IllegalStateException("boom"));

        assertTrue(FLog.isEnableLog());
        List<File> files = FLog.getLogFiles("app1");
        assertEquals(1, files.size());
        String text = new String(Files.readAllBytes(files.get(0).toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("I/Tag: opened"));
        assertTrue(text.contains("E/Tag: failed"));
        assertTrue(text.contains("IllegalStateException: boom"));
        assertFalse(text.contains("below the level"));

        File zip = new File(context.getCacheDir(), "log.zip");
        assertTrue(FLog.zipCurrentAppLogFile("app1", zip));
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            assertEquals(files.get(0).getName(), in.getNextEntry().getName());
        }
        assertFalse(FLog.zipCurrentAppLogFile("other", zip));
    }
}
