/*
 * Checks EventSigner's three signatures against an SM3 digest of the comma-joined input, computed
 * with Bouncy Castle.
 */
package com.syvonix.lib.applet.signing;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class EventSignerTest {

    /**
     * SM3 of the UTF-8 bytes, 32 bytes long, returned as lowercase hex.
     */
    public static String sm3(String content) {
        SM3Digest digest = new SM3Digest();
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return Hex.toHexString(out);
    }

    @Test
    public void signsEventAndJsonKeysWithSm3() {
        // The JSON's keys go in their order between the event and the extra text; in the next
        // check, 70000-65536=4464 and 65535 read as signed 16 bits is -1.
        assertEquals(sm3("tap,page,x,extra"), EventSigner.INSTANCE.signWithJsonKeys("tap", "{\"page\":1,\"x\":\"v\"}", "extra"));
        // codes keep their low 16 bits only
        assertEquals(sm3("err,id,4464,-1"), EventSigner.INSTANCE.signWithIntArray("err", "{\"id\":7}", new int[]{70000, 65535}));
        assertEquals(sm3("obj,42"), EventSigner.INSTANCE.signWithHash("obj", 42));
    }
}
