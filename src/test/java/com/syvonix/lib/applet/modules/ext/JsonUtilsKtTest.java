/*
 * Checks two Kotlin JSON helpers, hasNonNullValueKeys and parseToIntArray, called from Java
 * through their generated JsonUtilsKtKt facade.
 */
package com.syvonix.lib.applet.modules.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The JSON helpers the SDK's modules read their arguments with.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilsKtTest {

    @Test
    public void aKeyHoldingJsonNullHasNoNonNullValue() throws Exception {
        JSONObject json = new JSONObject("{\"a\":1,\"b\":null}");
        assertTrue(JsonUtilsKtKt.hasNonNullValueKeys(json, "a"));
        // Every key named must be present and non-null. An explicit JSON null under b fails just
        // as the absent key c does.
        assertFalse(JsonUtilsKtKt.hasNonNullValueKeys(json, "a", "b"));
        assertFalse(JsonUtilsKtKt.hasNonNullValueKeys(json, "a", "c"));
    }

    @Test
    public void noTextParsesToTheFallbackIntArray() {
        // A null string yields the one-element array {0}, not an empty array or an exception.
        assertArrayEquals(new int[]{0}, JsonUtilsKtKt.parseToIntArray(null));
        assertArrayEquals(new int[]{3, 4}, JsonUtilsKtKt.parseToIntArray("[3,4]"));
    }
}
