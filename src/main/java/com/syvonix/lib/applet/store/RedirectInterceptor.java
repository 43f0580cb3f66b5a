package com.syvonix.lib.applet.store;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Follows redirects by hand, reusing the original request, so its method and headers carry over to
 * each hop.
 */
public final class RedirectInterceptor implements Interceptor {

    @NotNull
    @Override
    public Response intercept(@NotNull Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        // Stops at the first response that is not a redirect, has no Location, or whose Location
        // cannot be resolved.
        while (true) {
            if (!response.isRedirect()) {
                break;
            }
            String location = response.header("Location");
            if (location == null || location.length() == 0) {
                break;
            }
            // Resolved against the URL of the hop that produced this response, so relative
            // Locations chain correctly.
            HttpUrl httpUrl = response.request().url().resolve(location);
            if (httpUrl == null) {
                break;
            }
            String strHttpUrl = httpUrl.toString();
            request = request.newBuilder().url(strHttpUrl).build();
            response = chain.proceed(request);
        }

        return response;
    }
}
