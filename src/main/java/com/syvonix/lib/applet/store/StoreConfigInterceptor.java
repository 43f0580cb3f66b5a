/*
 * Rewrites each outgoing store request from a per-request JSON config header. The header is parsed
 * into a FinStoreConfig and stripped, and common headers are added from the config's SDK key,
 * fingerprint and crypt type. The URL prefix in front of the mop API path is swapped for the
 * configured API or APM server. Every request, configured or not, also gets a lang header before
 * it is sent on.
 */
package com.syvonix.lib.applet.store;

import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.ext.OkHttpExtKt;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import com.syvonix.lib.applet.utils.LocaleUtil;

import java.io.IOException;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class StoreConfigInterceptor implements Interceptor {

    @NotNull
    @Override
    public Response intercept(@NotNull Interceptor.Chain chain) throws IOException {
        Request oldRequest = chain.request();
        Request.Builder builder = oldRequest.newBuilder();

        String configJson = oldRequest.header("fin-applet-store-config-json");

        FinStoreConfig finAppStoreConfig;
        try {
            // A missing header gives a null string, which Gson turns into a null config; malformed
            // JSON is caught and treated the same way, so the request still proceeds with common
            // headers built from nulls.
            finAppStoreConfig = CommonKt.getGSon().fromJson(configJson, FinStoreConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
            finAppStoreConfig = null;
        }

        // Removed in all cases, so the internal config JSON never reaches the server.
        builder.removeHeader("fin-applet-store-config-json");

        if (finAppStoreConfig == null) {
            builder = OkHttpExtKt.addCommonHeaders(builder, null, null, null);
        } else {
            String encodedPath = oldRequest.url().encodedPath();
            // Requests whose path contains the APM data-report segment go to the APM server; all
            // others go to the API server.
            boolean isApmRequest = StringsKt.contains(encodedPath, "runtime/data-report/apm/private", false);

            String server;
            if (isApmRequest) {
                server = finAppStoreConfig.getApmServer();
            } else {
                server = finAppStoreConfig.getApiServer();
            }

            if (server == null || server.length() == 0) {
                builder = OkHttpExtKt.addCommonHeaders(builder, finAppStoreConfig.getSdkKey(), finAppStoreConfig.getFingerprint(), finAppStoreConfig.getCryptType());
            } else {
                String oldUrl = oldRequest.url().toString();
                String newUrl = oldUrl;
                // Part of the URL in front of the mop API path, replaced by the configured server
                String baseUrl = StringsKt.substringBefore(newUrl, "/api/v1/mop/", StringsKt.substringBefore(newUrl, "/api/v2/mop/", newUrl));
                newUrl = StringsKt.replace(newUrl, baseUrl, server, false);
                HttpUrl httpUrl = HttpUrl.parse(newUrl);

                OkHttpExtKt.addCommonHeaders(builder, finAppStoreConfig.getSdkKey(), finAppStoreConfig.getFingerprint(), finAppStoreConfig.getCryptType());
                if (httpUrl != null) {
                    builder.url(httpUrl);
                }
            }
        }

        Request newRequest = builder.addHeader("lang", LocaleUtil.INSTANCE.getLang()).build();

        Response response = chain.proceed(newRequest);

        return response;
    }
}
