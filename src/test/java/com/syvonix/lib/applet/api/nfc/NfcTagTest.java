/*
 * Exercises the NFC helpers directly on a mock tag, without the bridge or an activity: NfcUtils
 * turns a Tag into the JSON applets are given, the tech wrappers are built from the tag by their
 * factories, and NfcErrorCode renders the errCode and errMsg of a reply.
 */
package com.syvonix.lib.applet.api.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.nfc.tech.IsoDepWrapper;
import com.syvonix.lib.applet.api.nfc.tech.MifareClassicWrapper;
import com.syvonix.lib.applet.api.nfc.tech.NfcTechRegistry;
import com.syvonix.lib.applet.api.nfc.util.NfcUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NfcTagTest {

    /**
     * Same id, techs and NFC-A extras as in NfcApiTest, but the ISO-DEP bundle here carries
     * histbytes, and the second test builds its ISO-DEP wrapper from this tag.
     */
    private static Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x20);
        nfcA.putByteArray("atqa", new byte[] {4, 0});
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", new byte[] {0x78});
        return Tag.createMockTag(new byte[] {1, 2, 3, 4},
                new int[] {TagTechnology.NFC_A, TagTechnology.ISO_DEP}, new Bundle[] {nfcA, isoDep}, 0L);
    }

    @Test
    public void tagIsDescribedWithTheTechNamesAppletsUse() throws Exception {
        Tag tag = tag();
        JSONObject json = NfcUtils.tagToJsonObject(tag);
        // The id bytes {1, 2, 3, 4} come back Base64-encoded as "AQIDBA==".
        assertEquals("AQIDBA==", json.getString("id"));
        // Techs are listed under the applet-facing names, in the tag's own tech order.
        assertEquals("[\"NFC-A\",\"ISO-DEP\"]", json.getJSONArray("techs").toString());
        assertFalse(NfcUtils.hasNdefTech(tag));
        // The tag has no MIFARE Classic tech, so the factory returns null instead of a wrapper.
        assertNull(MifareClassicWrapper.Factory.fromTag(tag));
    }

    @Test
    public void failedTransceiveIsReportedAsSystemError() throws Exception {
        List<NfcErrorCode> errors = new ArrayList<>();
        // A mock tag has no tag service behind it, so the exchange cannot reach a card; the
        // wrapper must report through onError, and reaching onSuccess fails the test.
        IsoDepWrapper.Factory.fromTag(tag()).transceive(new byte[] {0}, new NfcTechRegistry.Callback<byte[]>() {
            @Override
            public void onSuccess(byte[] data) {
                throw new AssertionError("no tag service to answer");
            }

            @Override
            public void onError(NfcErrorCode error, String errMsg) {
                errors.add(error);
            }
        });
        // Exactly one error, SYSTEM_INTERNAL_ERROR, is reported for the failed exchange.
        assertEquals(List.of(NfcErrorCode.SYSTEM_INTERNAL_ERROR), errors);

        Context context = RuntimeEnvironment.getApplication();
        JSONObject json = NfcErrorCode.IS_OFF.toJson(context, "startHCE");
        assertEquals(13001, json.getInt("errCode"));
        // The fail message is the method name, then ":fail :", then the localized string for the
        // code.
        assertEquals("startHCE:fail :" + context.getString(R.string.fin_error_nfc_is_off), json.getString("errMsg"));
        assertEquals("startHCE:ok", NfcErrorCode.OK.toJson(context, "startHCE").getString("errMsg"));
    }
}
