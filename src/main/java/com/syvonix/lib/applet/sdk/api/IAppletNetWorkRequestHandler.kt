package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import org.json.JSONObject

/**
 * The host's own handler of applets' network calls, created by class name from the SDK's config;
 * it takes over each API that isAPIDelegated answers true for.
 */
interface IAppletNetWorkRequestHandler {

    enum class DelegateNetWorkAPI { Request, DownloadFile, UploadFile }

    fun isAPIDelegated(api: DelegateNetWorkAPI): Boolean

    /**
     * A "request" call: its answer goes to resultCallback, with the body as text; the chunks of a
     * chunked response go to chunkedCallback.
     */
    fun getRequestResult(
        finAppInfo: FinAppInfo,
        param: JSONObject,
        resultCallback: ResultDispatchCallback,
        chunkedCallback: ChunkedDispatchCallback
    )

    /**
     * A "downloadFile" call: the answer's body is the path of the downloaded file.
     */
    fun getDownloadFileResult(
        finAppInfo: FinAppInfo,
        param: JSONObject,
        resultCallback: ResultDispatchCallback,
        progressCallback: ProgressDispatchCallback
    )

    /**
     * An "uploadFile" call; param's "filePath" is the file's path on this device.
     */
    fun getUploadFileResult(
        finAppInfo: FinAppInfo,
        param: JSONObject,
        resultCallback: ResultDispatchCallback,
        progressCallback: ProgressDispatchCallback
    )

    interface ResultDispatchCallback {
        fun dispatchResult(
            delegateResult: DelegateResult,
            code: Int,
            body: String?,
            headers: Map<String, List<String>>?,
            message: String?
        )
    }

    interface ChunkedDispatchCallback {
        fun dispatchChunked(data: ByteArray?, isLastChunk: Boolean)
    }

    interface ProgressDispatchCallback {
        fun dispatchProgress(progressInfo: Map<String, Any>)
    }
}
