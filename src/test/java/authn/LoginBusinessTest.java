/*
 * Checks AuthnManager's start-up and LoginBusiness.loginCheck under Robolectric. setUp gives the
 * app package a fixed signature and creates AuthnManager. It then polls KvStore up to 100 times,
 * 20 ms apart, about two seconds, until an AID value appears. login calls loginCheck and waits up
 * to five seconds on a latch, then returns the callback's code, description and JSON token. params
 * builds the shared LoginParams, and each test changes logintype or one key to reach one outcome.
 */
package authn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.params.LoginParams;
import app.storage.KvStore;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginBusinessTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("3082010a0282010100")};
        // The instance is not kept; the tests rely only on the AID it leads to being stored.
        new AuthnManager(app);
        // If AID never appears the loop simply ends, and theInitTaskStoresAnAppIdOnce then fails
        // on the null.
        for (int i = 0; i < 100 && KvStore.get("AID") == null; i++) {
            Thread.sleep(20);
        }
    }

    private String[] login(LoginParams params) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String[]> result = new AtomicReference<>();
        new LoginBusiness(app).loginCheck(params, (code, desc, p, json) -> {
            // optString gives "" when there is no token, so result[2] is not null for a JSON
            // answer.
            result.set(new String[] {code, desc, json.optString("token")});
            done.countDown();
        });
        // A timed-out wait fails here instead of returning a null result.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return result.get();
    }

    private static LoginParams params(int loginType) {
        LoginParams params = new LoginParams();
        params.putInt("logintype", loginType);
        params.putString("appid", "300011");
        params.putString("appkey", "key-1");
        params.putString("traceId", "trace-1");
        params.putString("methodChain", "100003");
        params.putString("methodCostTime", "0");
        return params;
    }

    @Test
    public void theInitTaskStoresAnAppIdOnce() throws Exception {
        String aid = KvStore.get("AID");
        assertTrue(aid.startsWith("%"));
        // Running the init task again leaves the stored AID as it was.
        new AidInitTask(null).run();
        assertEquals(aid, KvStore.get("AID"));
    }

    @Test
    public void aSignedLoginGetsItsScripAndTokenBack() throws Exception {
        LoginParams params = params(1);
        String[] result = login(params);
        assertEquals("103000", result[0]);
        assertFalse(result[2].isEmpty());
        // A successful signed login marks isGotScrip and records the request URL in params.
        assertTrue(params.getBoolean("isGotScrip"));
        assertEquals("https://127.0.0.1/unisdk/rs/scripAndTokenForHttps", params.getString("requestUrl"));
        // Each step appends its code to the chain that started as 100003.
        assertTrue(params.getString("methodChain").endsWith(",100004,100005,100006"));
    }

    @Test
    public void aCachedScripForAPreLoginEndsAtOnceWithoutARequest() throws Exception {
        LoginParams params = params(3);
        params.putBoolean("isCacheScrip", true);
        params.putString("securityphone", "138****0000");
        // With a cached scrip, login type 3 answers 103000 with description "true", empties
        // securityphone and records no request URL.
        String[] result = login(params);
        assertEquals("103000", result[0]);
        assertEquals("true", result[1]);
        assertEquals("", params.getString("securityphone"));
        assertEquals(null, params.getString("requestUrl"));
    }

    @Test
    public void anEncryptedLoginWithoutTheGatewaysKeyIsRefused() throws Exception {
        LoginParams params = params(0);
        String[] result = login(params);
        assertEquals("102208", result[0]);
        // Login type 0 sets userCapaid to "50" and a 16-byte aes_key before it is refused with
        // 102208, and no scrip is obtained.
        assertEquals("50", params.getString("userCapaid"));
        assertEquals(16, params.getBytes("aes_key").length);
        assertFalse(params.getBoolean("isGotScrip"));
    }

    @Test
    public void anUnsignedRequestIsRefused() throws Exception {
        LoginParams params = params(1);
        params.putString("appid", null);
        // A null appid is reported as 102203.
        assertEquals("102203", login(params)[0]);
    }
}
