/*
 * Checks the request cache API directly on a RequestCacheApi2 built over a test host, with no
 * manager in between. Entries are added with a creation time and a max age, then read back through
 * the sync invoke form, which returns the answer string. The async form records each result in an
 * Answers list in call order.
 */
package com.syvonix.lib.applet.api.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A request's answer kept in the applet's request cache: read back while it is fresh, without its
 * data once expired, and gone once deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestCacheApiTest {

    private RequestCacheApi2 api;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        api = new RequestCacheApi2(ApiTestSupport.host(activity, "cache-app"));
    }

    /**
     * Reads one entry by id through the sync form and returns its data object; a missing id gives
     * an empty object.
     */
    private JSONObject get(String cacheId) throws Exception {
        return new JSONObject(api.invoke("getRequestCache", new JSONObject().put("cacheId", cacheId)))
                .getJSONObject("data");
    }

    @Test
    public void cachedAnswerReadWhileFresh() throws Exception {
        // Times come from the wall clock in milliseconds, the same unit as maxAge here.
        long now = System.currentTimeMillis();
        Answers answers = new Answers("addRequestCache");
        api.invoke("addRequestCache", new JSONObject().put("cacheId", "fresh").put("createTime", now)
                .put("maxAge", 60000).put("data", "{\"statusCode\":200}").put("ruleId", "r1"), answers);
        // This entry was created 10000 ms ago with a 1000 ms max age, so it had expired 9000 ms
        // before the read.
        api.invoke("addRequestCache", new JSONObject().put("cacheId", "old").put("createTime", now - 10000)
                .put("maxAge", 1000).put("data", "stale"), answers);
        // With no data this is the failing add, the third call, so its result sits at index 2 of
        // answers.
        api.invoke("addRequestCache", new JSONObject().put("cacheId", "none"), answers);
        assertTrue(answers.list.get(0).startsWith("ok:"));
        assertTrue(answers.list.get(2), answers.list.get(2).contains("addRequestCache:fail data is invalid"));

        JSONObject fresh = get("fresh");
        assertEquals("{\"statusCode\":200}", fresh.getString("data"));
        assertEquals("r1", fresh.getString("ruleId"));
        JSONObject old = get("old");
        assertEquals("old", old.getString("cacheId"));
        // An expired entry still answers with its id, but without its data.
        assertFalse(old.has("data"));

        api.invoke("deleteRequestCaches", new JSONObject().put("cacheIds", new JSONArray().put("fresh")), answers);
        // Deleting fresh by id leaves its read empty; clear then removes the rest.
        assertEquals(0, get("fresh").length());
        api.invoke("clearRequestCaches", new JSONObject(), answers);
        assertEquals(0, get("old").length());
        // Only the sync form answers getRequestCache.
        api.invoke("getRequestCache", new JSONObject().put("cacheId", "old"), answers);
        assertEquals("fail:null", answers.list.get(answers.list.size() - 1));
    }
}
