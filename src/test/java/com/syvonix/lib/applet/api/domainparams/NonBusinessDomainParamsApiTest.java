package com.syvonix.lib.applet.api.domainparams;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.cert.DomainChecker;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** getNonBusinessDomainHtmlParams: the page shown for a web address outside the business domains gets the applet and that address. */
@RunWith(RobolectricTestRunner.class)
public class NonBusinessDomainParamsApiTest {

    @Test
    public void theRefusedAddressAndTheAppletReachThePage() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = ApiTestSupport.host(activity, "domain-app");
        DomainChecker checker = new DomainChecker(host, null, false);
        host.getFinContext().setDomainChecker(checker);
        checker.checkBusiness("https://outside.example/page");
        ApisManager manager = ApiTestSupport.apisManager(host);
        List<String> answers = new ArrayList<>();

        manager.invokeAsync(new Event("getNonBusinessDomainHtmlParams", "{}", "1"), ApiTestSupport.answerEngine(answers));
        ShadowLooper.idleMainLooper();
        JSONObject params = new JSONObject(answers.get(0));
        assertEquals("Test applet", params.getString("appName"));
        assertEquals("https://outside.example/page", params.getString("url"));
    }
}
