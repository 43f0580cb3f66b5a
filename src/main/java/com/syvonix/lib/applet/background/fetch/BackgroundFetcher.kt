/*
 * Sends GET requests for an applet's pre-fetch and background-fetch URLs through the host's OkHttp
 * client, and saves each non-empty successful body to the applet's file store under its fetch
 * type. start resolves the store, hooks the host lifecycle so that destruction sets the shared
 * stopped flag and clears the main-thread queue, fires the one-off fetch, then schedules the
 * repeating one on the main looper. Replies arrive on OkHttp's threads and check the same flag
 * before saving.
 */
package com.syvonix.lib.applet.background.fetch

import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.cache.BackgroundFetchStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Fetches an applet's data while it runs, for its getBackgroundFetchData API: the pre-fetch URL once
 * at launch ("pre") and the background-fetch URL every FinAppConfig.backgroundFetchPeriod seconds
 * ("periodic"). Each answer is stored under its fetch type in the store BackgroundFetchHandler reads,
 * and the token the applet set is sent along as the "token" query parameter. Stops with the host.
 */
class BackgroundFetcher {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Written on the main thread when the host is destroyed and read from OkHttp callback threads,
     * hence volatile.
     */
    @Volatile
    private var stopped = false

    fun start(host: Host) {
        val store = StoreManager.getOrCreateInstance(host.activity.application)
            .getFileStore(host.finAppInfo.finStoreConfig.apiServer, host.appConfig.appId, host.finAppConfig.userId)
        host.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                stopped = true
                handler.removeCallbacksAndMessages(null)
            }
        })
        fetch(host, store, BackgroundFetchData.PRE, host.finAppInfo.preFetchUrl)
        // Seconds to milliseconds, e.g. a period of 300 gives 300000; zero or a negative period
        // turns the repeating fetch off.
        val periodMillis = host.finAppConfig.backgroundFetchPeriod * 1000L
        if (periodMillis > 0) {
            // post rather than postDelayed, so the first periodic fetch runs on the next main-loop
            // pass and each later one periodMillis after the previous request was sent.
            handler.post(object : Runnable {
                override fun run() {
                    if (stopped) return
                    fetch(host, store, BackgroundFetchData.PERIODIC, host.finAppInfo.backgroundFetchUrl)
                    handler.postDelayed(this, periodMillis)
                }
            })
        }
    }

    private fun fetch(host: Host, store: BackgroundFetchStore, fetchType: String, url: String?) {
        // A null or unparseable URL skips the fetch without logging.
        val httpUrl = url?.let { HttpUrl.parse(it) } ?: return
        // The token is read from the store on every fetch, so a token the applet sets later is
        // used from the next request on.
        val token = store.getById(BackgroundFetchData.TOKEN)?.token
        val requestUrl = if (token.isNullOrEmpty()) httpUrl else httpUrl.newBuilder().addQueryParameter("token", token).build()
        val request = Request.Builder().url(requestUrl).get().build()
        host.finContext.okHttpUtil.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                FLog.w(TAG, "$fetchType fetch failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body()?.string()
                    // stopped is checked after the body is read, so an answer that lands after the
                    // host is destroyed is dropped rather than saved; failed or empty answers
                    // leave whatever the store already holds.
                    if (!it.isSuccessful || body.isNullOrEmpty() || stopped) {
                        FLog.w(TAG, "$fetchType fetch answered ${it.code()}")
                        return
                    }
                    store.save(BackgroundFetchData(fetchType, fetchedData = body))
                }
            }
        })
    }

    companion object {
        private const val TAG = "BackgroundFetcher"
    }
}
