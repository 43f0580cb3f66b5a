/*
 * Robolectric tests of DomainChecker, built over a host that AppHostRegistry creates for a
 * placeholder applet and store configuration. Every checker gets the same lists: one business
 * domain, two service domains (one a wildcard), and one domain that checkBusiness reports as
 * blacklisted. A flag turns the list check off. The tests cover which request URLs pass, which
 * refusals the skip flag does not lift, and how an sms link becomes an outgoing intent.
 */
package com.syvonix.lib.applet.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.host.AppHostRegistry;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain;
import com.syvonix.lib.applet.sdk.component.ComponentCallback;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DomainCheckerTest {

    private Host host;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FinAppInfo info = new FinAppInfo();
        info.setAppId("app1");
        info.setFinStoreConfig(new FinStoreConfig("key", "secret", "http://127.0.0.1:18080", "", "/api/v1/mop/", "", "MD5"));
        // The host is built with empty JSON object strings and a component callback whose methods
        // do nothing, so content, size and error events are dropped.
        host = AppHostRegistry.INSTANCE.createHost(activity, info, false, false, null, null, "{}", "{}",
                new ComponentCallback() {
                    @Override public void onContentLoaded() { }
                    @Override public void onContentSizeChanged(int width, int height) { }
                    @Override public void onError(int errCode, String errMsg) { }
                });
    }

    private DomainChecker checker(boolean skipCheck) {
        // The service list holds one exact origin and one wildcard origin. The last list is the
        // one that checkBusiness reports as ILLEGAL_IN_BLACKLIST.
        AppRuntimeDomain domains = new AppRuntimeDomain(
                new AppRuntimeDomain.Business(Collections.singletonList("https://web.example.com")),
                new AppRuntimeDomain.Service(Arrays.asList("https://api.example.com", "https://*.cdn.example.com"),
                        null, null, null),
                null,
                new AppRuntimeDomain.DomainList(Collections.singletonList("https://bad.example.com")));
        // skipCheck is passed straight to the checker; the second test builds one checker with it
        // set and one without.
        return new DomainChecker(host, domains, skipCheck);
    }

    @Test
    public void requestInTheListIsAllowedOthersRefused() {
        DomainChecker checker = checker(false);
        // The wildcard admits a subdomain. A host that begins with an allowed host but continues
        // into another domain is refused, so matching is on the whole host and not on a prefix.
        assertEquals(DomainCheckResult.LEGAL, checker.checkRequest("https://api.example.com/v1/items"));
        assertEquals(DomainCheckResult.LEGAL, checker.checkRequest("https://img.cdn.example.com/a.png"));
        assertEquals(DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST, checker.checkRequest("https://api.example.com.evil.org/x"));
        assertEquals(DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST, checker.checkRequest("https://other.org/"));
        // The last URL checked for the request type is kept and can be read back by that type
        // name.
        assertEquals("https://other.org/", checker.getCheckedUrl("request"));
        // A null URL is refused as not listed rather than throwing.
        assertEquals(DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST, checker.checkRequest(null));
    }

    @Test
    public void blacklistAndBadPortRefusedEvenWhenSkipping() {
        assertEquals(DomainCheckResult.ILLEGAL_IN_BLACKLIST, checker(false).checkBusiness("https://bad.example.com/page"));
        // 70000 is above 65535, the largest TCP port, so the port refusal holds even with skipping
        // on, while skipping admits a host that is in no list.
        assertEquals(DomainCheckResult.ILLEGAL_PORT_EXCEEDS_LIMIT, checker(true).checkRequest("https://api.example.com:70000/"));
        assertEquals(DomainCheckResult.LEGAL, checker(true).checkRequest("https://other.org/"));
    }

    @Test
    public void smsLinkWithoutAQuestionMarkKeepsItsBodyApartFromTheNextParameter() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The link has no question mark before its parameters; the sms_body extra must still be
        // just "hello", without the following "from" parameter attached.
        assertTrue(checker(false).openExternal(activity, "sms:10086&body=hello&from=app"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("hello", sent.getStringExtra("sms_body"));
    }
}
