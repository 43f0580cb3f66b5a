package network;

import java.util.HashMap;
import java.util.Map;

import requestbody.QueryParams;

/** A one-tap login HTTP request: its body, address, method, trace id, headers and retry count. */
public final class HttpRequest {
    public final QueryParams params;
    public final String url;
    public final String method;
    public final String traceId;
    public final Map<String, String> headers = new HashMap<>();
    public Object config;
    public int retryCount;
    /** Whether the result goes to the listener (a notify POST's does not). */
    public boolean notify = true;

    public HttpRequest(QueryParams params, String url, String method, String traceId) {
        this.params = params;
        this.url = url;
        this.method = method;
        this.traceId = traceId;
    }

    public boolean shouldNotify() {
        return notify;
    }
}
