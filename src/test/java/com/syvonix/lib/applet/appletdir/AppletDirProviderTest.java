package com.syvonix.lib.applet.appletdir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.utils.HashUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** An applet's usr, temp and store folders, and the finfile:// paths that name files in them. */
@RunWith(RobolectricTestRunner.class)
public class AppletDirProviderTest {
    private Application app;
    private File appletRoot;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FinAppConfig config = new FinAppConfig();
        config.setUserId("alice");
        FinAppClient.INSTANCE.setFinAppConfig(config);
        // Expected paths in every test are built on this applet root.
        appletRoot = new File(app.getFilesDir(), "finapplet/store1/apps/app1");
    }

    private String convert(String path, boolean onlyExisting) {
        return AbsAppletDirProvider.convertFinFilePath(app, "store1", "3.1.0", "app1", path, onlyExisting);
    }

    @Test
    public void finFilePathsResolveIntoTheUsersFolders() {
        String user = HashUtils.hash("alice");
        assertEquals(new File(appletRoot, "userdata/" + user + "/notes/a.txt"),
                new AppConfig("app1", "store1", "3.1.0").getLocalFile(app, "finfile://usr/notes/a.txt"));
        assertEquals(new File(appletRoot, "temp/" + user).getAbsolutePath(), convert("finfile://temp", false));
        // Converting the store path leaves that folder existing as a directory.
        assertTrue(new File(convert("finfile://store/", false)).isDirectory());
        // a temp file's short name carries its area
        assertTrue(convert("finfile://tmp_1.png", false).endsWith(user + "/tmp_1.png"));
    }

    @Test
    public void readsFallBackToTheOlderFrameworkFolderAndNeverLeaveTheArea() throws Exception {
        String user = HashUtils.hash("alice");
        // This is the older layout, with apps under js/environment-<version>. The file exists only
        // there, so a read with onlyExisting must fall back to it.
        File old = new File(app.getFilesDir(),
                "finapplet/store1/js/environment-3.1.0/apps/app1/userdata/" + user + "/old.txt");
        old.getParentFile().mkdirs();
        old.createNewFile();
        assertEquals(old.getAbsolutePath(), convert("finfile://usr/old.txt", true));
        // A file missing from both layouts gives null.
        assertNull(convert("finfile://usr/missing.txt", true));
        // climbing out of the area is not resolved, and other paths stay as given
        assertEquals("finfile://usr/../../x", convert("finfile://usr/../../x", false));
        assertEquals("/sdcard/x.png", convert("/sdcard/x.png", false));
        assertNull(convert("/sdcard/x.png", true));
    }

    @Test
    public void withoutUserOrProductTheFolderIsNamedFinapplet() {
        // A bare FinAppConfig has no user id. The per-user segment then becomes "finapplet"
        // instead of a hash.
        FinAppClient.INSTANCE.setFinAppConfig(new FinAppConfig());
        assertEquals(new File(appletRoot, "userdata/finapplet/a").getAbsolutePath(), convert("finfile://usr/a", false));
    }
}
