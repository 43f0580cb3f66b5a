package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadRequestTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    @Test
    public void buildsThePayloadWithTheFormattedInfoEncrypted() throws Exception {
        PayloadRequest request = new PayloadRequest(null, new PayloadCipher(KEY), "v=%s;n=%d", "1.2", 7);

        JSONObject payload = new JSONObject(CodecUtil.toText(request.encode(CodecUtil.toBytes("{\"a\":1},{\"b\":2}"))));

        assertEquals(2, payload.getJSONArray("els").length());
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        byte[] info = cipher.doFinal(Base64.decode(payload.getString("pinfo"), Base64.NO_WRAP));
        assertEquals("v=1.2;n=7", new String(info, StandardCharsets.UTF_8));
    }

    @Test
    public void emptyInputBuildsNothingAndABadFormatSendsEmptyInfo() throws Exception {
        assertNull(new PayloadRequest(null, new PayloadCipher(KEY), "%s", "x").encode(new byte[0]));

        PayloadRequest bad = new PayloadRequest(null, new PayloadCipher(KEY), "%d", "not a number");
        JSONObject payload = new JSONObject(CodecUtil.toText(bad.encode(CodecUtil.toBytes("1"))));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        assertEquals("", new String(cipher.doFinal(Base64.decode(payload.getString("pinfo"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }
}
