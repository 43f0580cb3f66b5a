/*
 * Records timing, address and byte counts for one HTTP call from OkHttp's event callbacks, then
 * turns them into a flat profile map. Each callback stamps System.currentTimeMillis or a byte
 * count into its own field, and getProfile reads all the fields together, adding the network-type
 * code and two throughput figures. Every value lives in instance fields that are overwritten and
 * never reset, so an instance is meant for a single call. getProfile should run after
 * responseBodyEnd, because any stage that has not fired still reads as zero.
 */
package com.syvonix.lib.applet.api.network;

import android.content.Context;

import com.syvonix.lib.applet.modules.common.DeviceInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public final class ProfileEventListener extends EventListener {

    public ProfileEventListener() {
    }

    /**
     * Every timestamp is wall-clock milliseconds, and a value of zero means that stage never fired
     * for this call.
     */
    private long fetchStart;
    private long domainLookUpStart;
    private long domainLookUpEnd;
    private long connectStart;
    private long connectEnd;
    private long sslConnectionStart;
    private long sslConnectionEnd;
    private long requestStart;
    private long requestEnd;
    private long responseStart;
    private long responseEnd;
    private long rtt;
    private int port;
    private boolean socketReused;
    /**
     * Set in requestHeadersEnd from the request headers' byte count, so it holds header bytes, not
     * a body length.
     */
    private long requestContentLength;
    private long requestBodyBytes;
    private long responseHeaderBytes;
    private long responseBodyBytes;
    /**
     * Stays empty when connectStart never fires, for example on a pooled connection.
     */
    private String peerIp = "";
    private String protocol = "unknown";

    @Override
    public void callStart(@NotNull Call call) {
        // Provisional start time; dnsStart overwrites it when a lookup happens, so rtt and
        // throughputKbps then measure from the lookup.
        requestStart = System.currentTimeMillis();
    }

    @Override
    public void callEnd(@NotNull Call call) {
    }

    /**
     * The check reads a field, so an instance reused after a fresh connect reports false even for
     * a pooled connection.
     */
    @Override
    public void connectionAcquired(@NotNull Call call, @NotNull Connection connection) {
        // A pooled connection is acquired without a connect stage firing.
        socketReused = connectStart == 0;
    }

    @Override
    public void responseHeadersStart(@NotNull Call call) {
        // rtt is measured from requestStart, which is set at call start and again when the
        // domain-name callback fires. So it includes lookup and connect time.
        responseStart = System.currentTimeMillis();
        // Example: requestStart 1000 and responseStart 1250 give rtt 250, which getProfile also
        // reports as both RTT estimates.
        rtt = responseStart - requestStart;
    }

    @Override
    public void secureConnectStart(@NotNull Call call) {
        sslConnectionStart = System.currentTimeMillis();
    }

    @Override
    public void dnsStart(@NotNull Call call, @NotNull String domainName) {
        // The lookup start, fetch start and request start all share one instant; when no lookup
        // happens, fetchStart and domainLookUpStart stay 0.
        fetchStart = System.currentTimeMillis();
        domainLookUpStart = fetchStart;
        requestStart = fetchStart;
    }

    @Override
    public void responseBodyEnd(@NotNull Call call, long byteCount) {
        // requestEnd and responseEnd both mark the end of the response body, not the end of
        // sending.
        requestEnd = System.currentTimeMillis();
        responseEnd = requestEnd;
        responseBodyBytes = byteCount;
    }

    // Maps the current network type to a numeric estimate code.
    private final int estimateNetType(Context context) {
        String type = DeviceInfo.getNetworkType(context);
        // A null network type is handled the same as "none".
        if (type == null) {
            type = "none";
        }
        // Each hashCode case confirms the match with equals, and any string left unmatched falls
        // through to the final return. The mappings are none→1, unknown→0, 2g→3, 3g→4, and both
        // 4g→5 and 5g/wifi→6.
        switch (type.hashCode()) {
            case 1653:
                if (type.equals("2g")) {
                    return 3;
                }
                break;
            case 1684:
                if (type.equals("3g")) {
                    return 4;
                }
                break;
            case 1715:
                if (type.equals("4g")) {
                    return 5;
                }
                break;
            case 1746:
                if (type.equals("5g")) {
                    return 6;
                }
                break;
            case 3387192:
                if (type.equals("none")) {
                    return 1;
                }
                break;
            case 3649301:
                if (type.equals("wifi")) {
                    return 6;
                }
                break;
            case -284840886:
                if (type.equals("unknown")) {
                    return 0;
                }
                break;

        }
        // Any unrecognised type is given the same code as wifi and 5g.
        return 6;
    }

    @Override
    public void dnsEnd(@NotNull Call call, @NotNull String domainName, @NotNull List<InetAddress> inetAddressList) {
        domainLookUpEnd = System.currentTimeMillis();
    }

    @Override
    public void connectStart(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy) {
        connectStart = System.currentTimeMillis();
        InetAddress address = inetSocketAddress.getAddress();
        // An unresolved socket address has no InetAddress, which leaves peerIp empty.
        String hostAddress = address != null ? address.getHostAddress() : null;
        peerIp = hostAddress == null ? "" : hostAddress;
        port = inetSocketAddress.getPort();
    }

    @Override
    public void secureConnectEnd(@NotNull Call call, @Nullable Handshake handshake) {
        sslConnectionEnd = System.currentTimeMillis();
    }

    @Override
    public void connectEnd(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol) {
        connectEnd = System.currentTimeMillis();
        String name;
        // A null protocol is recorded as "unknown"; otherwise OkHttp's protocol string is used.
        if (protocol == null || (name = protocol.toString()) == null) {
            name = "unknown";
        }
        this.protocol = name;
    }

    @Override
    public void requestHeadersEnd(@Nullable Call call, @Nullable Request request) {
        Headers body;
        Long length;
        // If the request or its headers are null, the earlier value is kept rather than cleared.
        if (request != null && (body = request.headers()) != null) {
            length = body.byteCount();
        } else {
            length = null;
        }
        if (length != null) {
            requestContentLength = length;
        }
    }

    // Received kilobits per second between response start and response end.
    private final long downstreamThroughputKbps() {
        // Example: responseStart 1000 and responseEnd 1500 give 0.5 s, and 4096 bytes give
        // 4096*8/1024 = 32, so 64 kbps. The byte product is divided by 1024 in long arithmetic
        // first, so under 128 bytes counts as 0.
        double duration = (responseEnd - responseStart) / 1000.0;
        // Guards against division by zero or a negative result, for example when responseEnd was
        // never set or both stamps are equal.
        if (duration <= 0) {
            return 0;
        }
        return (long) ((responseHeaderBytes + responseBodyBytes) * 8 / 1024 / duration);
    }

    @Override
    public void requestBodyEnd(@NotNull Call call, long byteCount) {
        requestBodyBytes = byteCount;
    }

    @Override
    public void responseHeadersEnd(@NotNull Call call, @NotNull Response response) {
        responseHeaderBytes = response.headers().byteCount();
    }

    @NotNull
    public final Map<String, Object> getProfile(@NotNull Context context) {
        int nettype = estimateNetType(context);
        // Both RTT estimate keys reuse the measured rtt. sendBytesCount adds request header bytes
        // to body bytes, and usingHighPerformanceMode is always false.
        Map<String, Object> commonProfile = MapsKt.mapOf(new Pair[]{
                new Pair<>("fetchStart", fetchStart),
                new Pair<>("domainLookUpStart", domainLookUpStart),
                new Pair<>("domainLookUpEnd", domainLookUpEnd),
                new Pair<>("connectStart", connectStart),
                new Pair<>("connectEnd", connectEnd),
                new Pair<>("SSLconnectionStart", sslConnectionStart),
                new Pair<>("SSLconnectionEnd", sslConnectionEnd),
                new Pair<>("requestStart", requestStart),
                new Pair<>("requestEnd", requestEnd),
                new Pair<>("responseStart", responseStart),
                new Pair<>("responseEnd", responseEnd),
                new Pair<>("rtt", rtt),
                new Pair<>("estimate_nettype", nettype),
                new Pair<>("httpRttEstimate", rtt),
                new Pair<>("transportRttEstimate", rtt),
                new Pair<>("downstreamThroughputKbpsEstimate", downstreamThroughputKbps()),
                new Pair<>("throughputKbps", throughputKbps()),
                new Pair<>("peerIP", peerIp),
                new Pair<>("port", port),
                new Pair<>("socketReused", socketReused),
                new Pair<>("sendBytesCount", requestContentLength + requestBodyBytes),
                new Pair<>("receivedBytedCount", responseHeaderBytes + responseBodyBytes),
                new Pair<>("protocol", protocol),
                new Pair<>("usingHighPerformanceMode", Boolean.FALSE)
        });

        return commonProfile;
    }

    @Override
    public void requestHeadersStart(@NotNull Call call) {
    }

    // Sent and received kilobits per second between request start and response end.
    private final long throughputKbps() {
        // The window runs from requestStart, which includes DNS and connect time when those stages
        // fired, to the end of the response body.
        double duration = (responseEnd - requestStart) / 1000.0;
        if (duration <= 0) {
            return 0;
        }
        long sendBytes = requestContentLength + requestBodyBytes;
        return (long) ((responseHeaderBytes + responseBodyBytes + sendBytes) * 8 / 1024 / duration);
    }
}
