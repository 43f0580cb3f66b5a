/*
 * Extension functions that set up OkHttp client and request builders for the applet runtime. Each
 * builder extension changes the builder it is called on and returns it, so the calls chain in any
 * order. Cookie jars sit in one process-wide map keyed by app id and are created on first use
 * under a lock, so all clients built for one app id share a jar. Request headers are built from
 * the config's custom platform headers first, then a fixed set of SDK headers.
 */
@file:JvmName("OkHttpExtKt")

package com.syvonix.lib.applet.modules.ext

import android.annotation.SuppressLint
import android.content.Context
import com.syvonix.lib.applet.main.FinAppConfigHolder
import com.syvonix.lib.applet.modules.log.FLog
import okhttp3.Request
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import com.syvonix.lib.applet.rest.cookiejar.persistence.CookiePersistor
import com.syvonix.lib.applet.store.cookie.PersistentCookieJar
import com.syvonix.lib.applet.store.cookie.PersistentCookieJarImpl
import com.syvonix.lib.applet.request.cache.MemoryRequestCache
import com.syvonix.lib.applet.utils.AppInfoUtils
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Holds one cookie jar per app id for the whole process; the map has no locking of its own, and
 * getOrCreateCookieJar reads and writes it under a lock.
 */
val cookieJarMap : MutableMap<String, PersistentCookieJar> by lazy {
    mutableMapOf<String, PersistentCookieJar>()
}


/**
 * The interceptor is added only when isDebug is true; the default BODY level logs request and
 * response headers and bodies.
 */
fun OkHttpClient.Builder.addHttpLoggingInterceptor(isDebug: Boolean, level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.BODY): OkHttpClient.Builder {
    if (isDebug) {
        addInterceptor(HttpLoggingInterceptor().setLevel(level))
    }
    return this
}

@SuppressLint("BadHostnameVerifier")
fun OkHttpClient.Builder.ignoreCertAuth(): OkHttpClient.Builder {
    // Use the platform's default trust manager to validate certificate chains
    val trustManager = try {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        // Only the first X509TrustManager is kept; if the factory offers none, the
        // IllegalStateException is not caught by the handler below.
        trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
            ?: throw IllegalStateException("No default X509TrustManager available")
    } catch (e: GeneralSecurityException) {
        throw RuntimeException(e)
    }

    // Install the default trust manager
    val sslSocketFactory = try {
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustManager), null)
        sslContext.socketFactory
    } catch (e: GeneralSecurityException) {
        throw RuntimeException(e)
    }

    // The trust manager is passed together with the socket factory built from it, so OkHttp works
    // with the same trust configuration.
    sslSocketFactory(sslSocketFactory, trustManager)
    return this
}

@Synchronized
private fun getOrCreateCookieJar(context: Context, appId: String): PersistentCookieJar {
    var cookieJar = cookieJarMap[appId]
    if (cookieJar == null) {
        // Only the first call for an appId supplies the context; later calls reuse the stored jar
        // and ignore theirs.
        cookieJar = PersistentCookieJarImpl(appId, MemoryRequestCache(), CookiePersistor(context))
        cookieJarMap[appId] = cookieJar
    }
    return cookieJar
}

fun OkHttpClient.Builder.setCookieJar(context: Context, appId: String): OkHttpClient.Builder {
    FLog.i("OkHttp", "setCookieJar appId:$appId")
    cookieJar(getOrCreateCookieJar(context, appId))
    return this
}

/**
 * Null, empty or whitespace-only values add nothing; otherwise addHeader appends, keeping any
 * header already set under that name.
 */
fun Request.Builder.addNonBlankHeader(name: String, value: String?): Request.Builder {
    if (value.isNullOrBlank()) return this
    return addHeader(name, value)
}

fun Request.Builder.addCommonHeaders(
    appId: String? = null,
    sdkFp: String? = null,
    encryptionType: String? = null
): Request.Builder {
    // Entries with a null or empty key or value are dropped, but whitespace-only ones pass this
    // filter.
    FinAppConfigHolder.getConfig()?.customPlatformHeader?.let {
        val customHeaders = it
                .filter { entry ->
                    !entry.key.isNullOrEmpty() && !entry.value.isNullOrEmpty()
                }
        customHeaders.forEach { item ->
            addHeader(item.key, item.value)
        }
    }
    // A null appId still sends mop-sdk-key with an empty value; because addHeader appends, a
    // custom header with one of these names is sent in addition to, not instead of, the fixed one.
    return this.addHeader("mop-sdk-key", appId.orEmpty())
            .addHeader("mop-sdk-version", "android_2.48.1")
            .addHeader("mop-encryption-type", encryptionType?: "MD5") // 默认md5
            .addHeader("Connection", "close")
            .addNonBlankHeader("mop-sdk-fingerprint", sdkFp)
            .apply {
                if (AppInfoUtils.getAppVersion().isNotEmpty()) {
                    addNonBlankHeader("mop-app-version", AppInfoUtils.getAppVersion())
                }
            }
}

@SuppressLint("BadHostnameVerifier")
fun OkHttpClient.Builder.sslSocketCompat(): OkHttpClient.Builder = apply {

}
