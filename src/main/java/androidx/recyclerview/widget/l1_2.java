package androidx.recyclerview.widget;

import java.util.List;
import java.util.Map;

/** A one-tap login HTTP response: its status code, headers and body. */
public final class l1_2 {
    public final int a_4;
    public final Map<String, List<String>> b;
    public final String c;

    public l1_2(int code, Map<String, List<String>> headers, String body) {
        this.a_4 = code;
        this.b = headers;
        this.c = body;
    }
}
