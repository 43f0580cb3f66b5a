/*
 * Sets one fixed Cookie header on every request that passes through, replacing any Cookie header
 * the request already carried.
 */
package com.syvonix.lib.applet.api.network

import okhttp3.Interceptor
import okhttp3.Response

internal class CookieInterceptor(
        private val cookie: String
): Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
            chain.request().newBuilder().header("Cookie", cookie).build())
}
