package com.syvonix.lib.applet.api.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.model.Event;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/** getLocalIPAddress through the service's API manager: the Wi-Fi address, its bytes in order. */
@RunWith(RobolectricTestRunner.class)
public class LocalIpApiTest {

    @Test
    public void theWifiAddressIsAnswered() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.0.7"));
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The WifiManager is taken from the application context, and its shadow gets the
        // connection info set above.
        shadowOf(wifiManager).setConnectionInfo(wifi);
        ApisManager manager = ApiTestSupport.apisManager(ApiTestSupport.host(activity, "ip-app"));
        List<String> answers = new ArrayList<>();

        // The third Event argument, "1", is the id under which this call is answered.
        manager.invokeAsync(new Event("getLocalIPAddress", "{}", "1"), ApiTestSupport.engine(answers));
        // Idling runs the work the asynchronous call posted to the main looper, so answers.get(0)
        // exists afterwards.
        ShadowLooper.idleMainLooper();
        JSONObject ip = ApiTestSupport.answer(answers.get(0));
        assertEquals("getLocalIPAddress:ok", ip.getString("errMsg"));
        assertEquals("192.168.0.7", ip.getString("localip"));
    }
}
