package com.syvonix.lib.applet.store;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Follows redirects by hand, reusing the original request, so its method and headers carry over to
 * each hop, except that a 303 switches to GET and credentials are dropped when the host changes.
 */
public final class RedirectInterceptor implements Interceptor {

    private static final int MAX_REDIRECTS = 20;

    @NotNull
    @Override
    public Response intercept(@NotNull Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        // Stops at the first response that is not a redirect, has no Location, or whose Location
        // cannot be resolved, or once MAX_REDIRECTS hops have been followed.
        int redirects = 0;
        while (true) {
            if (!response.isRedirect() || redirects >= MAX_REDIRECTS) {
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
            Request.Builder builder = request.newBuilder().url(strHttpUrl);
            if (response.code() == 303 && !"HEAD".equals(request.method())) {
                builder.get()
                        .removeHeader("Content-Type")
                        .removeHeader("Content-Length")
                        .removeHeader("Transfer-Encoding");
            }
            if (!httpUrl.host().equals(response.request().url().host())) {
                builder.removeHeader("Authorization").removeHeader("Cookie");
            }
            request = builder.build();
            response.close();
            redirects++;
            response = chain.proceed(request);
        }

        return response;
    }
}
