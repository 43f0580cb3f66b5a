/*
 * Builds OkHttp headers with two Set-Cookie lines, whose names differ in case, plus a
 * Content-Type. toHeaderMap turns them into a map, and convertHeaders turns the map into a
 * ResponseInfo whose cookies and joined header values are checked.
 */
package com.syvonix.lib.applet.api.network;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import okhttp3.Headers;
import org.junit.Test;

public class HeaderConverterTest {

    @Test
    public void setCookieValuesAreCollectedAndEachHeaderJoined() throws Exception {
        Headers headers = new Headers.Builder()
                .add("Set-Cookie", "a=1").add("set-cookie", "b=2").add("Content-Type", "text/plain").build();
        Map<String, java.util.List<String>> map = HeaderConverter.INSTANCE.toHeaderMap(headers);
        ResponseInfo info = HeaderConverter.INSTANCE.convertHeaders(map);

        // Both cookie lines are collected into one JSON array, in the order they were added,
        // despite the different case of their names.
        assertEquals("[\"a=1\",\"b=2\"]", info.getCookies().toString());
        // Values of a repeated header are joined with a comma and a space under the first spelling
        // of its name.
        assertEquals("a=1, b=2", info.getHeader().getString("Set-Cookie"));
        assertEquals("text/plain", info.getHeader().getString("Content-Type"));
    }
}
