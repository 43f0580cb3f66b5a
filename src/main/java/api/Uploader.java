/*
 * Signs a PUT request for one file described by the request map and reports the result through the
 * callback, with the file name as the last argument. The singleton holds no state, so calls share
 * nothing but the instance. The same date and token values go into both the signature and the
 * headers, so they must stay in step.
 */
package api;

import android.util.Base64;

import com.dtf.face.config.OSSConfig;
import com.dtf.face.network.APICallback;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Uploads a file to OSS: an HTTP PUT of the file to its bucket on the configured endpoint
 * (endpoint/bucket/name), signed with the access key and carrying the security token. The request map
 * holds fileName, fileContent and ossConfig; the outcome goes to the callback.
 */
public final class Uploader {
    private static final Uploader INSTANCE = new Uploader();

    public static Uploader getInstance() {
        return INSTANCE;
    }

    public void upload(Map request, APICallback callback) {
        String fileName = (String) request.get("fileName");
        byte[] content = (byte[]) request.get("fileContent");
        OSSConfig config = (OSSConfig) request.get("ossConfig");
        HttpURLConnection connection = null;
        try {
            // RFC 1123 date in GMT; Locale.US keeps English day and month names whatever the
            // device locale, and this exact string is both signed and sent as the Date header.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = format.format(new Date());
            String contentType = "application/octet-stream";
            String resource = "/" + config.BucketName + "/" + fileName;
            // Signed text: method, empty Content-MD5 line, content type, date, the token header
            // line when a token exists, then the resource; for bucket "b" and file "f.mp4" the
            // resource is "/b/f.mp4".
            String toSign = "PUT\n\n" + contentType + "\n" + date + "\n"
                    + (config.SecurityToken != null ? "x-oss-security-token:" + config.SecurityToken + "\n" : "") + resource;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(String.valueOf(config.AccessKeySecret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // NO_WRAP keeps the Base64 signature on one line so it fits in the Authorization
            // header.
            String signature = Base64.encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            connection = (HttpURLConnection) new URL(config.OssEndPoint + resource).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            // A connect or read timeout throws and is reported through the catch below with code
            // "-1".
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Date", date);
            connection.setRequestProperty("Authorization", "OSS " + config.AccessKeyId + ":" + signature);
            // The token header is sent only when it was also signed above, so the two stay
            // consistent.
            if (config.SecurityToken != null) {
                connection.setRequestProperty("x-oss-security-token", config.SecurityToken);
            }
            // Closing the stream finishes the body before the response code is read; null content
            // throws here and ends as a "-1" error.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content);
            }
            int code = connection.getResponseCode();
            // Any 2xx counts as success, e.g. 200 or 204; other codes pass their number and status
            // message.
            if (code / 100 == 2) {
                callback.onSuccess(fileName);
            } else {
                callback.onError(String.valueOf(code), connection.getResponseMessage(), fileName);
            }
        } catch (Exception e) {
            // Any failure, including a missing config or key in the map, becomes code "-1"; a null
            // exception message becomes the text "null".
            callback.onError("-1", String.valueOf(e.getMessage()), fileName);
        } finally {
            // The connection is null when the failure came before it was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
