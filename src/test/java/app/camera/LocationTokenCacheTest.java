package app.camera;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.bridge.platform.PlatformBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bridge caches the location token from a server answer with CameraCaptureAdapter's shared
 * instance: the application context and the settings key of the device-id setting. The answer's field
 * names are the code's hidden strings, which stay undecoded.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTokenCacheTest {
    @Test
    public void theTokenIsWrittenEncryptedWithTheAdaptersSettingsKey() {
        Context context = RuntimeEnvironment.getApplication();
        CameraCaptureAdapter.instance = null;
        SettingsWriter.instance = null;
        String answer = "{\"UY29kZQ\":1,\"FZGF0YQ\":\"{\\\"FYWRpdQ\\\":\\\"token-1\\\"}\"}";
        assertEquals("token-1", PlatformBridge.cacheTokenFromJson(context, answer));

        String key = SettingsStore.get("RYW1hcF9kZXZpY2VfYWRpdQ");
        String stored = context.getSharedPreferences("location_settings", Context.MODE_PRIVATE).getString("273", null);
        assertEquals(Encoding.encode(Crypto.encrypt("token-1".getBytes(), key)), stored);

        // An answer whose code is not 1 caches nothing.
        assertEquals("", PlatformBridge.cacheTokenFromJson(context, "{\"UY29kZQ\":0}"));
    }
}
