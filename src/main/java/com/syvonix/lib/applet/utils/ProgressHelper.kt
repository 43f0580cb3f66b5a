package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

object ProgressHelper {

    /**
     * Adds a network interceptor to the client: requestListener hears the request body being
     * sent, responseListener the response body being read (byte counts and each chunk).
     */
    @JvmStatic
    fun addProgressInterceptor(
        builder: OkHttpClient.Builder,
        requestListener: ProgressListener?,
        responseListener: ProgressListener?
    ): OkHttpClient.Builder {
        return builder.addNetworkInterceptor { chain ->
            var request = chain.request()
            val requestBody = request.body()
            if (requestListener != null && requestBody != null) {
                request = request.newBuilder().method(request.method(), ProgressRequestBody(requestBody, requestListener)).build()
            }
            val response = chain.proceed(request)
            val body = response.body()
            if (responseListener == null || body == null) {
                response
            } else {
                response.newBuilder().body(ProgressResponseBody(body, responseListener)).build()
            }
        }
    }

    private class ProgressResponseBody(
        private val body: ResponseBody,
        private val listener: ProgressListener
    ) : ResponseBody() {

        private val source: BufferedSource by lazy {
            val start = System.currentTimeMillis()
            Okio.buffer(object : ForwardingSource(body.source()) {
                private var read = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val count = super.read(sink, byteCount)
                    val done = count == -1L
                    if (!done) {
                        read += count
                    }
                    val millis = (System.currentTimeMillis() - start).coerceAtLeast(1)
                    val chunk = if (done) null else Buffer().also { sink.copyTo(it, sink.size() - count, count) }.readByteArray()
                    listener.onProgress(read, body.contentLength(), done)
                    listener.onProgress(chunk, read * 1000 / millis, done)
                    return count
                }
            } as Source)
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = source
    }
}
