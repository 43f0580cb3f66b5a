package app.network;

import java.util.HashMap;
import java.util.Map;

import app.request.RequestParams;

/** A login gateway request: where it goes, how, its headers and body. */
public class RequestBase {
    public final RequestParams params;
    public final String url;
    public final String method;
    public final String traceId;
    public final Map<String, String> headers = new HashMap<>();

    public RequestBase(RequestParams params, String url, String method, String traceId) {
        this.params = params;
        this.url = url;
        this.method = method;
        this.traceId = traceId;
        headers.put("traceId", traceId == null ? "" : traceId);
    }

    /** The body sent. */
    public String body() {
        return params.toJson().toString();
    }
}
