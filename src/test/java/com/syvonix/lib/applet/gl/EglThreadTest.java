/*
 * Starts an EglThread on a Surface backed by a SurfaceTexture and checks that its EGL context is
 * available as soon as start2 returns.
 */
package com.syvonix.lib.applet.gl;

import static org.junit.Assert.assertNotNull;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The GL thread that draws on a surface: its EGL context, which another renderer shares.
 */
@RunWith(RobolectricTestRunner.class)
public class EglThreadTest {

    @Test
    public void theContextIsThereToShareOnceStarted() {
        SurfaceTexture texture = new SurfaceTexture(0);
        Surface surface = new Surface(texture);
        EglThread thread = new EglThread(surface, null);
        thread.start2();
        try {
            assertNotNull(thread.getEglContext());
        } finally {
            // The thread is stopped before the surface and texture it draws on are released.
            thread.stop();
            surface.release();
            texture.release();
        }
    }
}
