/*
 * Calls StorageApi directly on a fresh host for one applet per test. Async calls push their
 * replies into one Answers list, so each index is the reply to the call made in that position,
 * with a three-character "ok:" prefix stripped before parsing; the sync forms return a JSON string
 * instead. The last test checks that a value past the size limit is refused by both forms and
 * leaves nothing stored.
 */
package com.syvonix.lib.applet.api.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.main.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An applet's storage: set, get, info, remove and clear, their sync forms, and the size limit.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageApiTest {

    private StorageApi api;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = ApiTestSupport.host(activity, "storage-app");
        api = new StorageApi(host);
    }

    @Test
    public void setGetInfoRemoveClear() throws Exception {
        Answers answers = new Answers("setStorage");
        api.invoke("setStorage", new JSONObject().put("key", "name").put("data", "value"), answers);
        api.invoke("getStorage", new JSONObject().put("key", "name"), answers);
        api.invoke("getStorageInfo", new JSONObject(), answers);
        api.invoke("removeStorage", new JSONObject().put("key", "name"), answers);
        api.invoke("getStorage", new JSONObject().put("key", "name"), answers);
        api.invoke("setStorage", new JSONObject().put("key", "other").put("data", "x"), answers);
        api.invoke("clearStorage", new JSONObject(), answers);
        api.invoke("getStorage", new JSONObject().put("key", "other"), answers);

        // Replies by index: 0 set, 1 get, 2 info, 3 remove, 4 get after remove, 5 set of another
        // key, 6 clear, 7 get after clear.
        assertTrue(answers.list.get(0).startsWith("ok:"));
        assertEquals("value", new JSONObject(answers.list.get(1).substring(3)).getString("data"));
        // At that point only one key is stored, so info lists just "name".
        assertEquals("[\"name\"]", new JSONObject(answers.list.get(2).substring(3)).getJSONArray("keys").toString());
        // The remove answer carries the value that was removed.
        assertEquals("value", new JSONObject(answers.list.get(3).substring(3)).getString("data"));
        assertTrue(answers.list.get(4), answers.list.get(4).contains("getStorage:fail data not found"));
        assertTrue(answers.list.get(6).startsWith("ok:"));
        assertTrue(answers.list.get(7), answers.list.get(7).contains("data not found"));
    }

    @Test
    public void syncForms() throws Exception {
        assertEquals("setStorageSync:ok", new JSONObject(api.invoke("setStorageSync",
                new JSONObject().put("key", "k").put("data", "v"))).getString("errMsg"));
        assertEquals("v", new JSONObject(api.invoke("getStorageSync", new JSONObject().put("key", "k"))).getString("data"));
        assertTrue(api.invoke("getStorageInfoSync", new JSONObject()).contains("\"k\""));
        assertTrue(api.invoke("removeStorageSync", new JSONObject().put("key", "k")).contains(":ok"));
        assertTrue(api.invoke("getStorageSync", new JSONObject().put("key", "k")).contains("data not found"));
        assertTrue(api.invoke("clearStorageSync", new JSONObject()).contains(":ok"));
        // An empty key is refused as empty before any data is looked at; no data is given here.
        assertTrue(api.invoke("setStorageSync", new JSONObject().put("key", "")).contains("key is empty"));
    }

    @Test
    public void valuePastTheSizeLimitIsRefused() throws Exception {
        StringBuilder big = new StringBuilder();
        // Appends 16 characters until the length exceeds 1024 * 1024: after 65536 appends the
        // length is exactly 1048576, still allowed by the condition, so one more append ends it at
        // 1048592.
        while (big.length() <= 1024 * 1024) {
            big.append("0123456789abcdef");
        }
        Answers answers = new Answers("setStorage");
        api.invoke("setStorage", new JSONObject().put("key", "big").put("data", big.toString()), answers);
        assertTrue(answers.list.get(0), answers.list.get(0).contains("setStorage:fail"));
        assertTrue(api.invoke("setStorageSync", new JSONObject().put("key", "big").put("data", big.toString()))
                .contains("setStorageSync:fail"));
        // Neither refused write stored anything under "big".
        assertTrue(api.invoke("getStorageSync", new JSONObject().put("key", "big")).contains("data not found"));
    }
}
