/*
 * Runs InitConfigVerifier's SDK-key checks against one key-shaped value and against empty ones,
 * expecting a refusal in every case. It also checks that a host's own verify handler is not called
 * for that key, and that a signature matching nothing is refused.
 */
package com.syvonix.lib.applet.sdkkey;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The SDK-key check at init and at each start: the crypto core's replacement reads no key, so every
 * key, given or not, is refused, whichever way the check goes.
 */
@RunWith(RobolectricTestRunner.class)
public class InitConfigVerifierTest {
    private static final String SOME_KEY = "22LyZEib0gLTQdU3MUauAZ5rVO3VAp6WLYYhWm4DTJg=";

    /**
     * A store config in which only the SDK key and the external-verify flag vary; the other values
     * are fixed.
     */
    private static FinStoreConfig store(String sdkKey, boolean externalVerify) {
        FinStoreConfig config = new FinStoreConfig(sdkKey, "secret", "http://127.0.0.1:8080", "", "/api/v1/mop/", "", "MD5");
        config.setExternalVerify(externalVerify);
        return config;
    }

    @Test
    public void anUnreadableKeyIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(SDKKeyInfo.Companion.parse(SOME_KEY));
        assertNull(SDKKeyInfo.Companion.parse(" "));
        assertFalse(InitConfigVerifier.verifyAppId(app, store(SOME_KEY, false), null, "app1"));
        assertFalse(InitConfigVerifier.verifyWithConfig(app, store(SOME_KEY, false), null, "app1"));
        // An empty key with no app id is refused too.
        assertFalse(InitConfigVerifier.verifyAppId(app, store("", false), null, null));
    }

    @Test
    public void theHostsOwnCheckIsNotAskedForAKeyThatIsNotOffline() {
        Application app = RuntimeEnvironment.getApplication();
        boolean[] asked = {false};
        // The handler marks whether it was called and answers with an arbitrary signature.
        IInitConfigVerifyHandler handler = (context, config, nonce) -> {
            asked[0] = true;
            return Collections.singletonMap("sign", "anything");
        };
        // Because isExternalVerify is false for this key, the handler is skipped even though the
        // config asks for external verification.
        assertFalse(InitConfigVerifier.isExternalVerify(SOME_KEY));
        assertFalse(InitConfigVerifier.verifyAppId(app, store(SOME_KEY, true), handler, SOME_KEY));
        assertFalse(InitConfigVerifier.verifyWithConfig(app, store(SOME_KEY, true), handler, SOME_KEY));
        assertFalse(asked[0]);
    }

    @Test
    public void aSignatureThatDoesNotMatchTheNonceIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // One handler signs with the nonce itself and the other gives no answer; verifySignature
        // refuses both.
        IInitConfigVerifyHandler wrong = (context, config, nonce) -> Collections.singletonMap("sign", nonce);
        IInitConfigVerifyHandler silent = (context, config, nonce) -> null;
        assertFalse(InitConfigVerifier.instance.verifySignature(app, store(SOME_KEY, true), wrong, null, null, null));
        assertFalse(InitConfigVerifier.instance.verifySignature(app, store(SOME_KEY, true), silent, null, null, null));
    }
}
