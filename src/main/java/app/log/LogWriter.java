/*
 * Sends one GET request. It goes through Network.openConnection when the caller passes an
 * android.net.Network, and through the default route otherwise. A bad URL, an I/O error, a timeout
 * or a non-2xx status all give null instead of an exception.
 */
package app.log;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** An HTTP GET, over the given network when there is one; the body, or null when it fails. */
public final class LogWriter {
    private LogWriter() {
    }

    public static String httpGet(String url, Map<String, String> headers, Object network) {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            connection = (HttpURLConnection) (network instanceof Network
                    ? ((Network) network).openConnection(target) : target.openConnection());
            // Allows 10 s for connecting and 10 s for reading; a stalled server throws and so
            // gives null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Integer division maps 200–299 to 2: 204 / 100 = 2 passes, while 301 / 100 = 3
            // returns before reading the body.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, the early null returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
