/*
 * Drives the NFC bridge calls through a fully initialized ServiceApisManager, on a Robolectric
 * activity whose package manager claims the NFC feature. Tests switch on the shadow adapter
 * themselves. Each call sends an Event whose callback id is the current answer count, and the
 * engine from ApiTestSupport appends each reply to answers, so the newest entry answers the latest
 * call. A tag reaches the manager only through onNewIntent, which the main test delivers after
 * startNFCDiscovery has succeeded.
 */
package com.syvonix.lib.applet.api.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ServiceApisManager;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.service.IJSEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The applet's NFC calls through the service's APIs: discovery on the device's adapter, a tag
 * handed to the activity, its NFC-A facts read, ISO-DEP connected and closed; the calls that come
 * too early or ask for a tech the tag lacks refused with their error numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcApiTest {

    private FragmentActivity activity;
    private ServiceApisManager manager;
    private IJSEngine engine;
    /**
     * Every reply the engine hands back, in arrival order; call reads the newest one, and the last
     * test counts them.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Only the feature flag is set here; each test that needs the adapter enabled does that on
        // its own shadow.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Host host = ApiTestSupport.host(activity, "nfc-app");
        engine = ApiTestSupport.engine(answers);
        manager = new ServiceApisManager(host, ApiTestSupport.noEvents(), host.getFinStoreConfig());
        // initialize runs once, before any call reaches the manager.
        manager.initialize();
    }

    /**
     * The callback id is the answer count before the call: the first call sends "0", the next "1".
     * The reply is read right after invokeAsync returns, so it must be recorded during the call;
     * if nothing was ever recorded, get(-1) throws.
     */
    private JSONObject call(String event, String params) throws Exception {
        manager.invokeAsync(new Event(event, params, String.valueOf(answers.size())), engine);
        return ApiTestSupport.answer(answers.get(answers.size() - 1));
    }

    /**
     * A mock tag with id {1, 2, 3, 4} and the techs NFC-A then ISO-DEP, with one extras bundle per
     * tech in the same order. The NFC-A bundle carries the sak and atqa that the main test reads
     * back; the ISO-DEP bundle is empty.
     */
    private static Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x20);
        nfcA.putByteArray("atqa", new byte[] {4, 0});
        return Tag.createMockTag(new byte[] {1, 2, 3, 4},
                new int[] {TagTechnology.NFC_A, TagTechnology.ISO_DEP}, new Bundle[] {nfcA, new Bundle()}, 0L);
    }

    @Test
    public void aDiscoveredTagIsReadThroughTheBridge() throws Exception {
        // The adapter is switched on before isSupportNFC and discovery, which the last two
        // assertions of the next test show are refused while it is off.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        assertEquals("isSupportNFC:ok", call("isSupportNFC", "{}").getString("errMsg"));
        assertEquals("startNFCDiscovery:ok", call("startNFCDiscovery", "{}").getString("errMsg"));

        // The tag arrives as an ACTION_TECH_DISCOVERED intent carrying EXTRA_TAG, the form an
        // activity receives from the system.
        manager.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag()));

        JSONObject sak = call("NFCGetSak", "{}");
        assertEquals("NFCGetSak:ok", sak.getString("errMsg"));
        assertEquals(0x20, sak.getInt("sak"));
        // The atqa bytes {4, 0} from tag() come back Base64-encoded as "BAA=".
        assertEquals("BAA=", call("NFCGetAtqa", "{}").getString("atqa"));
        // The tag has no NFC-B: asking for it is refused before any connection is tried.
        assertEquals(13015, call("NFCConnect", "{\"tech\":\"NFC-B\"}").getInt("errCode"));
        assertEquals("NFCConnect:ok", call("NFCConnect", "{\"tech\":\"ISO-DEP\"}").getString("errMsg"));
        assertTrue(call("isNFCTechConnected", "{}").getBoolean("connected"));
        // A second ISO-DEP connect while one is still open is refused with 13022 rather than
        // reconnecting.
        assertEquals(13022, call("NFCConnect", "{\"tech\":\"ISO-DEP\"}").getInt("errCode"));
        assertEquals("NFCClose:ok", call("NFCClose", "{}").getString("errMsg"));
        // Closed, the tag has no tech chosen for the calls that need one.
        assertEquals(13023, call("isNFCTechConnected", "{}").getInt("errCode"));
        assertEquals("stopNFCDiscovery:ok", call("stopNFCDiscovery", "{}").getString("errMsg"));
    }

    @Test
    public void callsBeforeADiscoveryOrWithNfcOffAreRefused() throws Exception {
        // The adapter is still off, so discovery is refused with 13001, the code NfcTagTest shows
        // NfcErrorCode.IS_OFF producing.
        assertEquals(13001, call("startNFCDiscovery", "{}").getInt("errCode"));
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        // With the adapter on but no discovery and no tag, both a tech call with data and a plain
        // NFC-A read get 13013.
        assertEquals(13013, call("NFCTransceive", "{\"tech\":\"NFC-A\",\"data\":\"AA==\"}").getInt("errCode"));
        assertEquals(13013, call("NFCGetSak", "{}").getInt("errCode"));
        call("startNFCDiscovery", "{}");
        // Starting discovery a second time, while the first is still running, is refused with
        // 13021.
        assertEquals(13021, call("startNFCDiscovery", "{}").getInt("errCode"));
    }

    @Test
    public void aTechCallBeforeADiscoveryIsAnsweredOnce() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        assertEquals(13013, call("NFCGetMaxTransceiveLength", "{\"tech\":\"NFC-A\"}").getInt("errCode"));
        // The refused call produced exactly one reply, not an error reply plus a second answer.
        assertEquals(1, answers.size());
    }
}
