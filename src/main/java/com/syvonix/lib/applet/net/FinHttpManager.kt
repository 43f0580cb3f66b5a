/*
 * Sends HTTP requests for the applet runtime through a single manager instance and one lazily
 * built base OkHttp client. Each call derives a client from that base, adding the cookie jar and
 * hostname verifier of the applet in the current FinAppHomeActivity. Requests run asynchronously,
 * and results are passed to the optional failure and response callbacks.
 */
package com.syvonix.lib.applet.net

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.sslSocketCompat
import com.syvonix.lib.applet.modules.ext.setCookieJar
import com.syvonix.lib.applet.store.DomainHostnameVerifier
import java.io.IOException
import java.util.Vector
import java.util.concurrent.TimeUnit

internal class FinHttpManager private constructor() {
    /**
     * A Vector has synchronized methods, so calls can be removed from any thread.
     */
    private val requests = Vector<Call>()

    /**
     * The call is cancelled before it is dropped from the list. Cancelling a call that has already
     * finished does nothing in OkHttp.
     */
    fun removeRequest(call: Call) {
        call.cancel()
        requests.remove(call)
    }

    fun createRequest(): FinHttpRequest {
        return FinHttpRequest(this)
    }

    /** The shared client, with the cookies and hostname checks of the applet shown now. */
    fun getOkhttpClient(): OkHttpClient {
        // newBuilder shares the base client's connection pool and dispatcher. If the current
        // activity is not a FinAppHomeActivity, the copy is returned without applet cookies or
        // hostname checks.
        return CLIENT_DEFAULT.newBuilder().apply {
            (FinAppEnv.appletActivity as? FinAppHomeActivity)?.let {
                setCookieJar(it, it.getAppletContainer().appId)
                hostnameVerifier(DomainHostnameVerifier(it.getAppletContainer()))
            }
        }.build()
    }

    fun request(
        client: OkHttpClient? = null,
        okHttpRequest: Request,
        failureCallback: FinHttpFailureCallback?,
        responseCallback: FinHttpResponseCallback?
    ): Call {
        // A client passed by the caller is used as given and gets no applet-specific setup.
        val call = client?.newCall(okHttpRequest) ?: getOkhttpClient().newCall(okHttpRequest)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                failureCallback?.onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // With no consumer, the response is closed here so its connection is released.
                if (responseCallback == null) {
                    response.close()
                    return
                }
                responseCallback.onResponse(
                    FinHttpResponse(
                        response
                    )
                )
            }

        })
        return call
    }

    companion object {
        @JvmStatic
        val instance: FinHttpManager by lazy { FinHttpManager() }

        private const val TIME_OUT = 100L

        @JvmStatic
        private val CLIENT_DEFAULT by lazy {
            val builder = OkHttpClient.Builder().apply {
                // all three builder timeouts are set to TIME_OUT seconds
                connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                readTimeout(TIME_OUT, TimeUnit.SECONDS)
                writeTimeout(TIME_OUT, TimeUnit.SECONDS)
                // The debug flag is read only once, when CLIENT_DEFAULT is first built, so it
                // reflects the applet active at that moment. Any exception makes it false.
                val debug = try {
                    (FinAppEnv.appletActivity as? FinAppHomeActivity)?.getAppletContainer()?.finContext?.finAppConfig?.isDebugMode ?: false
                } catch (ignored: Exception) {
                    false
                }
                // full request/response logging only in debug mode
                if (debug) {
                    addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                }
                sslSocketCompat()
            }
            builder.build()
        }
    }
}
