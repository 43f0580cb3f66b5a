package com.syvonix.lib.applet.netdisk

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.store.api.StoreApiProvider
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The store's net disk and feedback calls, made on the store that the applet came from. The
 * answers arrive on OkHttp's thread.
 */
internal class NetDiskManager private constructor() {

    companion object {
        private const val TAG = "NetDiskManager"
        private val shared by lazy { NetDiskManager() }

        fun getInstance(): NetDiskManager = shared
    }

    /** Sends the feedback; onSuccess once the store took it, onError with the reason otherwise. */
    fun submitFeedback(storeConfig: FinStoreConfig, req: FeedbackReq, onSuccess: () -> Unit, onError: (String) -> Unit) {
        StoreApiProvider.getV1Api().submitFeedback(gSon.toJson(storeConfig), req)
            .enqueue(StoreCallback({ onSuccess() }, { _, msg -> onError(msg) }))
    }

    /**
     * Puts the file on the store's net disk; the callback gets the id the store gave it (the
     * context is the screen's, kept for its callers' form).
     */
    fun compatUploadFile(context: Context, storeConfig: FinStoreConfig, file: File, callback: FinCallback<UploadResponse>) {
        if (!file.isFile) {
            callback.onError(-1, "no file ${file.name}")
            return
        }
        val part = MultipartBody.Part.createFormData(
            "file", file.name, RequestBody.create(MediaType.parse("application/octet-stream"), file)
        )
        StoreApiProvider.getV1Api().uploadFile(gSon.toJson(storeConfig), part)
            .enqueue(StoreCallback<NetDiskUploadResponse>({ data ->
                if (data == null || data.originId.isEmpty()) {
                    callback.onError(-1, "no file id")
                } else {
                    callback.onSuccess(UploadResponse(data.originId))
                }
            }, callback::onError))
    }

    /** A store answer: its data when its errcode is "OK", else the code and the store's error text. */
    private class StoreCallback<T>(
        private val onData: (T?) -> Unit,
        private val onFailure: (Int, String) -> Unit
    ) : Callback<ApiResponse<T>> {
        override fun onResponse(call: Call<ApiResponse<T>>, response: Response<ApiResponse<T>>) {
            val body = response.body()
            if (response.isSuccessful && body != null && body.errcode == "OK") {
                onData(body.data)
            } else {
                FLog.e(TAG, "${call.request().url()} failed: ${response.code()} ${body?.error}")
                onFailure(response.code(), body?.error ?: response.message())
            }
        }

        override fun onFailure(call: Call<ApiResponse<T>>, t: Throwable) {
            FLog.e(TAG, "${call.request().url()} failed", t)
            onFailure(-1, t.message ?: t.toString())
        }
    }
}
