/*
 * Checks when the service may use J2V8. J2V8Support accepts an applet's main package only once a
 * file exists at the library path for this CPU architecture, and it refuses a null package or a
 * canUseJ2V8 call with false.
 */
package com.syvonix.lib.applet.service.j2v8;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.utils.ImageUtils;
import com.syvonix.lib.applet.utils.StorageUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class J2V8SupportTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A main package with one page and the remaining fields left empty.
     */
    private final Package main = new Package("main", "/", Collections.singletonList("pages/index/index"),
            null, null, null, null, null, false);

    @Test
    public void usesJ2V8OnlyOnceItsLibraryIsUnpacked() throws Exception {
        // nothing downloaded: the service stays on the WebView engine
        assertFalse(J2V8Support.isSupported(context, main));
        assertFalse(J2V8Support.canUseJ2V8(context, true));

        // The library path depends on the CPU architecture that ImageUtils reports.
        File so = new File(StorageUtil.getJ2V8SoPath(context, ImageUtils.getCPUArch()));
        so.getParentFile().mkdirs();
        Files.write(so.toPath(), new byte[]{0x7f, 'E', 'L', 'F'});
        // Writing a file at that path turns the check true.
        assertTrue(J2V8Support.isSupported(context, main));
        // an applet without a main package, or without packages, still runs on the WebView engine
        assertFalse(J2V8Support.isSupported(context, null));
        assertFalse(J2V8Support.canUseJ2V8(context, false));
    }
}
