package com.syvonix.lib.applet.api.network;

import android.content.Context;

import com.syvonix.lib.applet.f.c.a0_2;
import com.syvonix.lib.applet.f.c.c0_2;
import com.syvonix.lib.applet.f.c.e_2;
import com.syvonix.lib.applet.f.c.p_2;
import com.syvonix.lib.applet.f.c.r_2;
import com.syvonix.lib.applet.f.c.s_2;
import com.syvonix.lib.applet.f.c.y_2;
import com.syvonix.lib.applet.modules.common.DeviceInfo2;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import f8.k_2;
import v7.g_2;

/**
 * Records wall-clock millisecond timestamps and byte counts for one network call. Stages that
 * never fire stay 0 in the profile.
 */
public final class ProfileEventListener extends p_2 {

    public ProfileEventListener() {
    }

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
    private long requestContentLength;
    private long requestBodyBytes;
    private long responseHeaderBytes;
    private long responseBodyBytes;
    private String peerIp = "";
    private String protocol = "unknown";

    @Override
    public void a(@NotNull e_2 call) {
    }

    @Override
    public void b(@NotNull e_2 call) {
    }

    @Override
    public void f(@NotNull e_2 call) {
        // rtt is measured from requestStart, which is set when the domain-name callback fires. So
        // it includes lookup and connect time.
        responseStart = System.currentTimeMillis();
        rtt = responseStart - requestStart;
    }

    @Override
    public void g(@NotNull e_2 call) {
        sslConnectionStart = System.currentTimeMillis();
    }

    @Override
    public void a(@NotNull e_2 call, @NotNull String domainName) {
        // fetchStart, domainLookUpStart and requestStart all share one timestamp.
        fetchStart = System.currentTimeMillis();
        domainLookUpStart = fetchStart;
        requestStart = fetchStart;
    }

    @Override
    public void b(@NotNull e_2 call, long byteCount) {
        // requestEnd and responseEnd are given the same instant here.
        requestEnd = System.currentTimeMillis();
        responseEnd = requestEnd;
        responseBodyBytes = byteCount;
    }

    // Maps the current network type to a numeric estimate code.
    private final int estimateNetType(Context context) {
        String type = DeviceInfo2.getNetworkType(context);
        if (type == null) {
            type = "none";
        }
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
        return 6;
    }

    @Override
    public void a(@NotNull e_2 call, @NotNull String domainName, @NotNull List<? extends InetAddress> inetAddressList) {
        domainLookUpEnd = System.currentTimeMillis();
    }

    @Override
    public void a(@NotNull e_2 call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy) {
        connectStart = System.currentTimeMillis();
        InetAddress address = inetSocketAddress.getAddress();
        String hostAddress = address != null ? address.getHostAddress() : null;
        // An unresolved address leaves peerIp empty rather than null.
        peerIp = hostAddress == null ? "" : hostAddress;
        port = inetSocketAddress.getPort();
    }

    @Override
    public void a(@NotNull e_2 call, @Nullable r_2 handshake) {
        sslConnectionEnd = System.currentTimeMillis();
    }

    @Override
    public void a(@NotNull e_2 call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable y_2 protocol) {
        connectEnd = System.currentTimeMillis();
        String name;
        // A null protocol, or one whose text is null, is reported as "unknown".
        if (protocol == null || (name = protocol.toString()) == null) {
            name = "unknown";
        }
        this.protocol = name;
    }

    @Override
    public void a(@Nullable e_2 call, @Nullable a0_2 request) {
        s_2 body;
        Long length;
        if (request != null && (body = request.c()) != null) {
            length = body.a();
        } else {
            length = null;
        }
        // The previous value is kept when the request or its length is unavailable.
        if (length != null) {
            requestContentLength = length;
        }
    }

    // Received kilobits per second between response start and response end.
    private final long downstreamThroughputKbps() {
        double duration = (responseEnd - responseStart) / 1000.0;
        return (long) ((responseHeaderBytes + responseBodyBytes) * 8 / 1024 / duration);
    }

    @Override
    public void a(@NotNull e_2 call, long byteCount) {
        requestBodyBytes = byteCount;
    }

    @Override
    public void a(@NotNull e_2 call, @NotNull c0_2 response) {
        responseHeaderBytes = response.q().a();
    }

    @NotNull
    public final Map<String, Object> getProfile(@NotNull Context context) {
        int nettype = estimateNetType(context);
        // rtt is reported under three keys. The two byte totals add the stored content length to
        // the counted bytes, e.g. sendBytesCount = 200 + 150 = 350.
        Map<String, Object> commonProfile = k_2.f0(new g_2[]{
                new g_2("fetchStart", fetchStart),
                new g_2("domainLookUpStart", domainLookUpStart),
                new g_2("domainLookUpEnd", domainLookUpEnd),
                new g_2("connectStart", connectStart),
                new g_2("connectEnd", connectEnd),
                new g_2("SSLconnectionStart", sslConnectionStart),
                new g_2("SSLconnectionEnd", sslConnectionEnd),
                new g_2("requestStart", requestStart),
                new g_2("requestEnd", requestEnd),
                new g_2("responseStart", responseStart),
                new g_2("responseEnd", responseEnd),
                new g_2("rtt", rtt),
                new g_2("estimate_nettype", nettype),
                new g_2("httpRttEstimate", rtt),
                new g_2("transportRttEstimate", rtt),
                new g_2("downstreamThroughputKbpsEstimate", downstreamThroughputKbps()),
                new g_2("throughputKbps", throughputKbps()),
                new g_2("peerIP", peerIp),
                new g_2("port", port),
                new g_2("socketReused", socketReused),
                new g_2("sendBytesCount", requestContentLength + requestBodyBytes),
                new g_2("receivedBytedCount", responseHeaderBytes + responseBodyBytes),
                new g_2("protocol", protocol),
                new g_2("usingHighPerformanceMode", Boolean.FALSE)
        });

        return commonProfile;
    }

    @Override
    public void e(@NotNull e_2 call) {
    }

    // Sent and received kilobits per second between request start and response end.
    private final long throughputKbps() {
        double duration = (responseEnd - requestStart) / 1000.0;
        long sendBytes = requestContentLength + requestBodyBytes;
        return (long) ((responseHeaderBytes + responseBodyBytes + sendBytes) * 8 / 1024 / duration);
    }
}
