// Stands in for the network inspector's OkHttp interceptor (outside code that no registry here
// serves): with no inspector attached it hands each call on unchanged.
package com.syvonix.lib.applet.stetho;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class StethoInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
