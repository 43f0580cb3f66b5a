/*
 * Compresses the bodies of outgoing requests that already carry a Content-Encoding header with the
 * value gzip. intercept wraps the body in a gzip-writing body. It then writes that body once into
 * memory, so the compressed size can be reported as the content length. Requests with no body, or
 * with any other header value, pass through unchanged.
 */
package com.syvonix.lib.applet.store

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.Okio

class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // The caller must set the header. This interceptor only compresses and never adds the
        // header itself.
        if (originalRequest.body() == null
            || originalRequest.header("Content-Encoding") != "gzip"
        ) {
            return chain.proceed(originalRequest)
        }

        val compressedRequest = originalRequest.newBuilder()
            .method(originalRequest.method(), bufferBody(wrapWithGzip(originalRequest.body())))
            .build()
        return chain.proceed(compressedRequest)
    }

    private fun wrapWithGzip(body: RequestBody?): RequestBody {
        return GzipRequestBody(body)
    }

    // Writes the body out once so that its content length is known
    private fun bufferBody(requestBody: RequestBody): RequestBody {
        val buffer = Buffer()
        // The gzip compression runs here, once, into memory.
        requestBody.writeTo(buffer)
        return BufferedRequestBody(requestBody, buffer)
    }

    private class GzipRequestBody(private val body: RequestBody?) : RequestBody() {
        override fun contentLength(): Long {
            // The compressed size is unknown until the body is written, which -1 signals.
            // bufferBody later supplies the real length.
            return -1
        }

        override fun contentType(): MediaType? {
            return body?.contentType()
        }

        override fun writeTo(sink: BufferedSink) {
            val gzipSink = Okio.buffer(GzipSink(sink))
            body?.writeTo(gzipSink)
            // Closing the gzip sink finishes the gzip stream by writing its trailer. Without this
            // step the body would end early.
            gzipSink.close()
        }
    }

    private class BufferedRequestBody(
        private val body: RequestBody,
        private val buffer: Buffer
    ) :
        RequestBody() {

        override fun contentLength(): Long {
            return buffer.size()
        }

        override fun contentType(): MediaType? {
            return body.contentType()
        }

        override fun writeTo(sink: BufferedSink) {
            // snapshot leaves the buffer intact, so every writeTo sends the same bytes and
            // contentLength stays accurate.
            sink.write(buffer.snapshot())
        }
    }

}
