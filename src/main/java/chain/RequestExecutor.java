/*
 * One blocking HTTP exchange per call. execute encodes the request's params and puts them in the
 * query for GET or in the body for any other method, then reads the status, the headers and the
 * whole body as UTF-8 text and passes them to the callback as an l1_2 object. Any I/O or runtime
 * failure becomes error 102102. The connection is closed on every path.
 */
package chain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import androidx.recyclerview.widget.l1_2;
import callback.RequestCallback;
import callback.RequestError;
import common.HandlerBridge;
import network.HttpRequest;
import params.AuthParams;

/**
 * Sends a one-tap login request over HTTP (redirects are handed back, not followed, so the chain can
 * follow them itself) and hands the response or the failure to the callback.
 */
public final class RequestExecutor {
    public final HandlerBridge redirectState = new HandlerBridge();

    public void execute(HttpRequest request, RequestCallback callback, AuthParams params) {
        HttpURLConnection connection = null;
        try {
            boolean get = "GET".equals(request.method);
            String body = request.params.encode();
            String url = get && body != null && !body.isEmpty() ? request.url + (request.url.contains("?") ? "&" : "?") + body : request.url;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(request.method);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (!get) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // A status of 400 or above is read from the error stream, which can be null; then the
            // body is the empty string.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        content.write(buffer, 0, n);
                    }
                }
            }
            // Every status reaches onSuccess, including 4xx, 5xx and the 3xx redirects left
            // unfollowed above.
            callback.onSuccess(new l1_2(code, connection.getHeaderFields(), content.toString("UTF-8")));
        } catch (IOException | RuntimeException e) {
            // A null exception message becomes the text "null".
            callback.onError(new RequestError(102102, String.valueOf(e.getMessage())));
        } finally {
            // Null when the URL failed to parse before a connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
