/*
 * Holds two lazily built Retrofit instances, one rooted at the v1 mop API path and one at v2,
 * guarded by a single lock. Each is created on first access from the current FinAppConfig, cached
 * in a volatile field, and reused until reset() clears both. The next access after a reset
 * rebuilds from whatever config is current then. The OkHttp client behind each runs
 * StoreConfigInterceptor first and GzipRequestInterceptor second, with body logging added only in
 * debug mode.
 */
package com.syvonix.lib.applet.store;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.modules.ext.OkHttpExtKt;
import com.syvonix.lib.applet.modules.ext.StringUtilsKt;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

public final class StoreApiClient {

    public static final StoreApiClient INSTANCE = new StoreApiClient();

    private static final Object LOCK = new Object();
    private static volatile Retrofit cachedRetrofitV1;
    private static volatile Retrofit cachedRetrofitV2;

    private StoreApiClient() {
    }

    public static final Retrofit retrofitV1(StoreApiClient storeApiClient) {
        return storeApiClient.lazyRetrofitV1();
    }

    public static final Retrofit retrofitV2(StoreApiClient storeApiClient) {
        return storeApiClient.lazyRetrofitV2();
    }

    /**
     * Double-checked locking: the volatile read skips the lock once the instance is built, and the
     * second check inside the lock keeps two racing callers from building two instances.
     */
    private final Retrofit lazyRetrofitV1() {
        Retrofit retrofit = cachedRetrofitV1;
        if (retrofit == null) {
            synchronized (LOCK) {
                if (cachedRetrofitV1 == null) {
                    cachedRetrofitV1 = INSTANCE.buildRetrofit(false);
                }
                retrofit = cachedRetrofitV1;
            }
        }
        return retrofit;
    }

    private final Retrofit lazyRetrofitV2() {
        Retrofit retrofit = cachedRetrofitV2;
        if (retrofit == null) {
            synchronized (LOCK) {
                if (cachedRetrofitV2 == null) {
                    cachedRetrofitV2 = INSTANCE.buildRetrofit(true);
                }
                retrofit = cachedRetrofitV2;
            }
        }
        return retrofit;
    }

    /**
     * Inside the applet process the config comes from FinAppEnv, elsewhere from FinAppClient;
     * buildRetrofit treats a null result as having no config.
     */
    private final FinAppConfig currentConfig() {
        FinAppEnv finAppEnv = FinAppEnv.INSTANCE;
        return finAppEnv.isAppletProcess() ? finAppEnv.getFinAppConfig() : FinAppClient.INSTANCE.getFinAppConfig();
    }

    /**
     * Only drops the cached instances; RequestClient proxies created earlier keep using the old
     * ones.
     */
    public final void reset() {
        synchronized (LOCK) {
            cachedRetrofitV1 = null;
            cachedRetrofitV2 = null;
        }
    }

    private final Retrofit buildRetrofit(boolean useV2) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new StoreConfigInterceptor())
                .addInterceptor(new GzipRequestInterceptor());

        FinAppConfig debugConfig = currentConfig();
        // Body-level logging is added only when debug mode is true; a null config counts as false.
        OkHttpClient clientV2 = OkHttpExtKt.sslSocketCompat(OkHttpExtKt.addHttpLoggingInterceptor(clientBuilder, Boolean.TRUE.equals(debugConfig == null ? null : Boolean.valueOf(debugConfig.isDebugMode())), HttpLoggingInterceptor.Level.BODY))
                .build();

        FinStoreConfig clientConfig = null;
        FinAppConfig finAppConfig = currentConfig();
        List<FinStoreConfig> finAppStoreConfigList;
        if (finAppConfig != null && (finAppStoreConfigList = finAppConfig.getFinStoreConfigs()) != null) {
            clientConfig = CollectionsKt.firstOrNull(finAppStoreConfigList);
        }

        Retrofit applet = new Retrofit.Builder()
                .client(clientV2)
                .baseUrl(new StringBuilder().append(StringUtilsKt.orDefault(clientConfig == null ? null : clientConfig.getApiServer(), "https://")).append(useV2 ? "/api/v2/mop/" : "/api/v1/mop/").toString())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();

        return applet;
    }
}
