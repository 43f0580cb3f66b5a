/*
 * Keeps an in-memory cache of each user's favorite flag per applet and talks to a store server to
 * read, set, clear and list those flags. Each public entry point reads the user id and store
 * config from the Host, sends an encoded user id in place of the plain one when the config asks,
 * and hands one v1 API request to a callback class. When that request fails or returns a non-2xx
 * status, the callback sends exactly one retry to the matching retry endpoint, and the retry's
 * callbacks send nothing further. State, add and cancel results replace the entry in the shared
 * records list that isFavorite reads; the list request leaves records untouched.
 */
package com.syvonix.lib.applet.favorite

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.favorite2.AppletFavorite
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as ApiResponseWrapper
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.store.api.StoreApiProvider
import com.syvonix.lib.applet.utils.SdkCoreHolder
import java.util.Vector

/**
 * Process-wide singleton: the private constructor leaves the companion's instance as the only way
 * to obtain a manager, so every caller shares one records cache.
 */
class FavoriteManager private constructor() {

    /**
     * Cache of favorite flags keyed by the pair of plain user id and applet id. Every write in
     * this class first removes the record findRecord returns for that pair and then appends the
     * new one, so the latest write for a pair is the one lookups see.
     */
    private val records = Vector<AppletFavorite>()

    companion object {
        // Kotlin's lazy defaults to synchronized initialization, so the manager is built on the
        // first read of instance and reused after that.
        private val instanceHolder = lazy { FavoriteManager() }

        val instance: FavoriteManager
            get() = instanceHolder.value
    }

    /**
     * Returns null without scanning when either id is null; otherwise returns the first record
     * whose userId and appId both equal the arguments. For example, with records [(u1, a1, true)],
     * the call (u1, a2) returns null and (u1, a1) returns that record.
     */
    private fun findRecord(userId: String?, appId: String?): AppletFavorite? {
        if (userId == null || appId == null) {
            return null
        }
        return records.firstOrNull { it.userId == userId && it.appId == appId }
    }

    /**
     * Fire-and-forget: there is no callback, and the only visible effect is a later update of
     * records that isFavorite can read. Nothing is sent when the store config is offline, the
     * applet type is not "release", the favorite menu is hidden, or either id is empty.
     */
    fun fetchFavoriteState(host: Host) {
        val finAppInfo = host.finAppInfo
        val finStoreConfig = finAppInfo.finStoreConfig
        if (finStoreConfig.isOffline) {
            return
        }
        // Applets of any other type get no state request at all, so isFavorite keeps returning
        // whatever it held before, null if nothing was cached.
        if (finAppInfo.appType == "release") {
            val config = host.finAppConfig
            if (config.uiConfig.isHideFavoriteMenu) return
            // orEmpty turns a null user id into an empty string, so the single isNotEmpty check
            // below rejects both null and empty ids.
            val userId = config.userId.orEmpty()
            val appId = host.appId
            if (userId.isNotEmpty() && appId.isNotEmpty()) {
                // Exactly one of the two ids sent is non-empty: encryption off sends (userId, ""),
                // and encryption on sends ("", encoded id).
                var encodedUserId = ""
                var realUserId = userId
                // Send the user id encrypted instead of in plain text when configured
                if (finStoreConfig.encryptUserId) {
                    encodedUserId = SdkCoreHolder.instance.encodeContentBySM(userId)
                    // Clearing the plain id keeps it out of the request whenever the encoded form
                    // is sent.
                    realUserId = ""
                }
                // The callback receives the plain userId as the cache key, and also the exact ids
                // that were sent, so a retry can repeat the same request.
                StoreApiProvider.getV1Api()
                        .getFavoriteState(gSon.toJson(finStoreConfig), appId, realUserId, encodedUserId)
                        .enqueue(FavoriteStateCallback(userId, appId, finStoreConfig, realUserId, encodedUserId))
            }
        }
    }

    /**
     * Inner class so it can reach records and findRecord. recordUserId is always the plain id,
     * even when only the encoded id went over the wire, which keeps cache keys the same whether
     * encryption is on or off.
     */
    internal inner class FavoriteStateCallback(private val recordUserId: String, private val recordAppId: String, private val finStoreConfig: FinStoreConfig, private val realUserId: String, private val encodedUserId: String) : ApiCallback<ApiResponse<AppletFavoriteStateResp>> {
        /**
         * Retrofit calls onFailure when no usable response arrives, for example on a network
         * error. The request is sent once more to the retry endpoint with unchanged arguments.
         */
        override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateResp>>, t: Throwable) {
            FLog.d("RestUtil", "request onFailure:$t")
            StoreApiProvider.getV1Api()
                    .retryGetFavoriteState(gSon.toJson(finStoreConfig), recordAppId, realUserId, encodedUserId)
                    .enqueue(StateRetryFailureCallback())
        }

        /**
         * Handles any HTTP response; only a 2xx status counts as success here.
         */
        override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateResp>>, response: ApiResponseWrapper<ApiResponse<AppletFavoriteStateResp>>) {

            if (response.isSuccessful) {
                val realResp: AppletFavoriteStateResp? = (response.body() as ApiResponse<AppletFavoriteStateResp>).data
                // A success body with null data leaves the cache unchanged and sends no retry.
                if (realResp != null) {
                    val isFavorite = realResp.isFavorite
                    val record = AppletFavorite(recordUserId, recordAppId, isFavorite)
                    // Replaces the pair's entry. For example, a cache holding (u1, a1, false) and
                    // a server answer of true ends up with only (u1, a1, true), placed at the end
                    // of the list.
                    val oldRecord = findRecord(recordUserId, recordAppId)
                    if (oldRecord != null) {
                        records.remove(oldRecord)
                    }
                    records.add(record)
                }
            } else {
                // A non-2xx status is not passed to anyone; it triggers the single retry handled
                // by StateRetryResponseCallback.
                FLog.d("RestUtil", "response is not successful:$response")
                val error = ApiError.convert(response)
                // The message falls back to bodyError when errorMsg is blank.
                val errorMsg = error.errorMsg.let {
                    if (it.isBlank()) error.bodyError else it
                }
                val cause = Throwable(errorMsg)
                StoreApiProvider.getV1Api()
                        .retryGetFavoriteState(gSon.toJson(finStoreConfig), recordAppId, realUserId, encodedUserId)
                        .enqueue(StateRetryResponseCallback())
            }
        }

        /**
         * Second and last attempt after a transport failure. On success it updates the cache
         * exactly as the first attempt does. On a non-2xx status or another failure it only logs,
         * so the cache keeps its previous value.
         */
        private inner class StateRetryFailureCallback : ApiCallback<ApiResponse<AppletFavoriteStateResp>> {
            override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateResp>>, response: ApiResponseWrapper<ApiResponse<AppletFavoriteStateResp>>) {

                if (response.isSuccessful) {
                    val realResp: AppletFavoriteStateResp? = (response.body() as ApiResponse<AppletFavoriteStateResp>).data
                    if (realResp != null) {
                        val isFavorite = realResp.isFavorite
                        val record = AppletFavorite(recordUserId, recordAppId, isFavorite)
                        val oldRecord = findRecord(recordUserId, recordAppId)
                        if (oldRecord != null) {
                            records.remove(oldRecord)
                        }
                        records.add(record)
                    }
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val error = ApiError.convert(response)
                    val errorMsg = error.errorMsg.let {
                        if (it.isBlank()) error.bodyError else it
                    }
                    val cause = Throwable(errorMsg)
                }
            }

            /**
             * Nothing more is sent after this, so a state fetch makes at most two requests.
             */
            override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:$t")
            }
        }

        /**
         * Behaves the same as StateRetryFailureCallback. The two differ only in which
         * first-attempt outcome, a non-2xx status here, led to the retry.
         */
        internal inner class StateRetryResponseCallback : ApiCallback<ApiResponse<AppletFavoriteStateResp>> {
            override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:$t")
            }

            override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateResp>>, response: ApiResponseWrapper<ApiResponse<AppletFavoriteStateResp>>) {

                if (response.isSuccessful) {
                    val realResp: AppletFavoriteStateResp? = (response.body() as ApiResponse<AppletFavoriteStateResp>).data
                    if (realResp != null) {
                        val isFavorite = realResp.isFavorite
                        val record = AppletFavorite(recordUserId, recordAppId, isFavorite)
                        val oldRecord = findRecord(recordUserId, recordAppId)
                        if (oldRecord != null) {
                            records.remove(oldRecord)
                        }
                        records.add(record)
                    }
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val error = ApiError.convert(response)
                    val errorMsg = error.errorMsg.let {
                        if (it.isBlank()) error.bodyError else it
                    }
                    val cause = Throwable(errorMsg)
                }
            }
        }

    }

    /**
     * Rejects the call through the callback before any request: -1 when the store is offline or
     * the applet type is not "release", and -2 when the user id is null or empty. Otherwise
     * exactly one final outcome reaches the callback, after at most two requests.
     */
    fun addFavorite(host: Host, callback: FinCallback<Any>) {
        val finAppInfo = host.finAppInfo
        if (finAppInfo.finStoreConfig.isOffline || finAppInfo.appType != "release") {
            callback.onError(-1, "Applet not release type!")
            return
        }
        val userId = host.finAppConfig.userId.orEmpty()
        if (userId.isEmpty()) {
            callback.onError(-2, "User id must not be empty!")
            return
        }

        val finStoreConfig = finAppInfo.finStoreConfig
        var realUserId = userId
        var encodedUserId = ""
        if (finStoreConfig.encryptUserId) {
            encodedUserId = SdkCoreHolder.instance.encodeContentBySM(userId)
            realUserId = ""
        }
        val appId = host.appId
        // The request carries either the plain or the encoded user id, chosen as in
        // fetchFavoriteState.
        val req = AppletFavoriteStateChangeReq(appId, realUserId, encodedUserId)
        val storeConfigJson = gSon.toJson(finStoreConfig)
        // Signing happens once, before the request is sent. The same signed req object is passed
        // to the callback and reused unchanged by the retry.
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        StoreApiProvider.getV1Api()
                .addFavorite(storeConfigJson, req)
                .enqueue(AddFavoriteCallback(userId, appId, callback, finStoreConfig, req, host))
    }

    /**
     * Keeps the plain user id and app id for the cache key, the signed request for the retry, and
     * the host so its activity can localize error codes and messages.
     */
    internal inner class AddFavoriteCallback(private val recordUserId: String, private val recordAppId: String, private val resultCallback: FinCallback<Any>, private val finStoreConfig: FinStoreConfig, private val req: AppletFavoriteStateChangeReq, private val host: Host) : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
        /**
         * A transport failure is not reported yet; the same signed request goes to
         * retryAddFavorite once more.
         */
        override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
            FLog.d("RestUtil", "request onFailure:$t")
            StoreApiProvider.getV1Api()
                    .retryAddFavorite(gSon.toJson(finStoreConfig), req)
                    .enqueue(AddRetryFailureCallback())
        }

        override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, response: ApiResponseWrapper<ApiResponse<AppletFavoriteStateChangeResp>>) {

            // Any 2xx status counts as success, and the body's contents are not inspected. The
            // cache is set to true before the caller's onSuccess runs, so isFavorite already
            // returns true inside that callback.
            if (response.isSuccessful) {
                val data = response.body() as ApiResponse<AppletFavoriteStateChangeResp>
                val record = AppletFavorite(recordUserId, recordAppId, true)
                val oldRecord = findRecord(recordUserId, recordAppId)
                if (oldRecord != null) {
                    records.remove(oldRecord)
                }
                records.add(record)
                resultCallback.onSuccess(null)
            } else {
                // A first non-2xx status stays hidden from the caller and leads to the one retry.
                FLog.d("RestUtil", "response is not successful:$response")
                val error = ApiError.convert(response)
                val errorMsg = error.errorMsg.let {
                    if (it.isBlank()) error.bodyError else it
                }
                val cause = Throwable(errorMsg)

                StoreApiProvider.getV1Api()
                        .retryAddFavorite(gSon.toJson(finStoreConfig), req)
                        .enqueue(AddRetryResponseCallback())
            }
        }

        /**
         * Final attempt after a transport failure. It reports exactly one outcome: onSuccess(null)
         * with the cache set to true, a localized server error, or -3.
         */
        internal inner class AddRetryFailureCallback : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
            override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, response: ApiResponseWrapper<ApiResponse<AppletFavoriteStateChangeResp>>) {

                if (response.isSuccessful) {
                    val data = response.body() as ApiResponse<AppletFavoriteStateChangeResp>
                    val record = AppletFavorite(recordUserId, recordAppId, true)
                    val oldRecord = findRecord(recordUserId, recordAppId)
                    if (oldRecord != null) {
                        records.remove(oldRecord)
                    }
                    records.add(record)
                    resultCallback.onSuccess(null)
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val error = ApiError.convert(response)
                    val errorMsg = error.errorMsg.let {
                        if (it.isBlank()) error.bodyError else it
                    }
                    val cause = Throwable(errorMsg)
                    // The error code and message are resolved by ApiError using host.activity, so
                    // the numbers differ from the -1, -2 and -3 set directly in this class.
                    resultCallback.onError(error.getErrorLocalCode(host.activity), error.getErrorMsg(host.activity))
                }
            }

            override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:$t")
                // -3 marks a transport failure on the retry. localizedMessage can be null for some
                // throwables.
                resultCallback.onError(-3, t.localizedMessage)
            }
        }

        /**
         * Same outcome handling as AddRetryFailureCallback, reached when the first add returned a
         * non-2xx status.
         */
        internal inner class AddRetryResponseCallback : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
            override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:$t")
                resultCallback.onError(-3, t.localizedMessage)
            }

            override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, response: ApiResponseWrapper<ApiResponse<AppletFavoriteStateChangeResp>>) {

                if (response.isSuccessful) {
                    val data = response.body() as ApiResponse<AppletFavoriteStateChangeResp>
                    val record = AppletFavorite(recordUserId, recordAppId, true)
                    val oldRecord = findRecord(recordUserId, recordAppId)
                    if (oldRecord != null) {
                        records.remove(oldRecord)
                    }
                    records.add(record)
                    resultCallback.onSuccess(null)
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val error = ApiError.convert(response)
                    val errorMsg = error.errorMsg.let {
                        if (it.isBlank()) error.bodyError else it
                    }
                    val cause = Throwable(errorMsg)
                    resultCallback.onError(error.getErrorLocalCode(host.activity), error.getErrorMsg(host.activity))
                }
            }

        }
    }

    /**
     * Three results: true or false from the last cached write for the pair, or null when there is
     * no record, for example before any fetch has finished, after failed requests, or when either
     * id is null.
     */
    fun isFavorite(userId: String?, appId: String?): Boolean? {
        val record = findRecord(userId, appId)
        return record?.state
    }

    /**
     * Clears the favorite of the host's own applet by passing host.appId on to deleteFavorite.
     */
    fun removeFavorite(host: Host, callback: FinCallback<Any>) {
        deleteFavorite(host.appId, host, callback)
    }

    /**
     * appId may differ from host.appId, and the cache entry written is keyed by this appId. The
     * offline, release-type and user-id checks still use the host, with the same -1 and -2 errors
     * as addFavorite.
     */
    fun deleteFavorite(appId: String, host: Host, callback: FinCallback<Any>) {
        val finAppInfo = host.finAppInfo
        if (finAppInfo.finStoreConfig.isOffline || finAppInfo.appType != "release") {
            callback.onError(-1, "Applet not release type!")
            return
        }
        val userId = host.finAppConfig.userId.orEmpty()
        if (userId.isEmpty()) {
            callback.onError(-2, "User id must not be empty!")
            return
        }

        val finStoreConfig = finAppInfo.finStoreConfig
        var realUserId = userId
        var encodedUserId = ""
        if (finStoreConfig.encryptUserId) {
            encodedUserId = SdkCoreHolder.instance.encodeContentBySM(userId)
            realUserId = ""
        }

        // Built and signed the same way as in addFavorite. The same req object travels to the
        // retry.
        val req = AppletFavoriteStateChangeReq(appId, realUserId, encodedUserId)
        val storeConfigJson = gSon.toJson(finStoreConfig)
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        StoreApiProvider.getV1Api()
                .cancelFavorite(storeConfigJson, req)
                .enqueue(CancelFavoriteCallback(userId, appId, callback, finStoreConfig, req, host))
    }

    /**
     * Mirrors AddFavoriteCallback, with the same single-retry flow and error codes, but records
     * the state as false.
     */
    internal inner class CancelFavoriteCallback(private val recordUserId: String, private val recordAppId: String, private val resultCallback: FinCallback<Any>, private val finStoreConfig: FinStoreConfig, private val req: AppletFavoriteStateChangeReq, private val host: Host) : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
        override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
            FLog.d("RestUtil", "request onFailure:$t")
            StoreApiProvider.getV1Api()
                    .retryCancelFavorite(gSon.toJson(finStoreConfig), req)
                    .enqueue(CancelRetryFailureCallback())
        }

        override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, response: ApiResponseWrapper<ApiResponse<AppletFavoriteStateChangeResp>>) {

            if (response.isSuccessful) {
                val data = response.body() as ApiResponse<AppletFavoriteStateChangeResp>
                // A successful cancel stores an explicit false record rather than dropping the
                // entry, so isFavorite then returns false instead of null.
                val record = AppletFavorite(recordUserId, recordAppId, false)
                val oldRecord = findRecord(recordUserId, recordAppId)
                if (oldRecord != null) {
                    records.remove(oldRecord)
                }
                records.add(record)
                resultCallback.onSuccess(null)
            } else {
                FLog.d("RestUtil", "response is not successful:$response")
                val error = ApiError.convert(response)
                val errorMsg = error.errorMsg.let {
                    if (it.isBlank()) error.bodyError else it
                }
                val cause = Throwable(errorMsg)

                StoreApiProvider.getV1Api()
                        .retryCancelFavorite(gSon.toJson(finStoreConfig), req)
                        .enqueue(CancelRetryResponseCallback())
            }
        }

        /**
         * Final attempt after a transport failure on cancel. It reports exactly one outcome:
         * success with a false record cached, a localized server error, or -3.
         */
        private inner class CancelRetryFailureCallback : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
            override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:$t")
                resultCallback.onError(-3, t.localizedMessage)
            }

            override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, response: ApiResponseWrapper<ApiResponse<AppletFavoriteStateChangeResp>>) {

                if (response.isSuccessful) {
                    val data = response.body() as ApiResponse<AppletFavoriteStateChangeResp>
                    val record = AppletFavorite(recordUserId, recordAppId, false)
                    val oldRecord = findRecord(recordUserId, recordAppId)
                    if (oldRecord != null) {
                        records.remove(oldRecord)
                    }
                    records.add(record)
                    resultCallback.onSuccess(null)
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val error = ApiError.convert(response)
                    val errorMsg = error.errorMsg.let {
                        if (it.isBlank()) error.bodyError else it
                    }
                    val cause = Throwable(errorMsg)
                    // The localized code and message come from ApiError with host.activity, as in
                    // the add path.
                    resultCallback.onError(error.getErrorLocalCode(host.activity), error.getErrorMsg(host.activity))
                }
            }

        }

        /**
         * Same handling as CancelRetryFailureCallback, reached when the first cancel returned a
         * non-2xx status.
         */
        internal inner class CancelRetryResponseCallback : ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>> {
            override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:$t")
                resultCallback.onError(-3, t.localizedMessage)
            }

            override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, response: ApiResponseWrapper<ApiResponse<AppletFavoriteStateChangeResp>>) {

                if (response.isSuccessful) {
                    val data = response.body() as ApiResponse<AppletFavoriteStateChangeResp>
                    val record = AppletFavorite(recordUserId, recordAppId, false)
                    val oldRecord = findRecord(recordUserId, recordAppId)
                    if (oldRecord != null) {
                        records.remove(oldRecord)
                    }
                    records.add(record)
                    resultCallback.onSuccess(null)
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val error = ApiError.convert(response)
                    val errorMsg = error.errorMsg.let {
                        if (it.isBlank()) error.bodyError else it
                    }
                    val cause = Throwable(errorMsg)
                    resultCallback.onError(error.getErrorLocalCode(host.activity), error.getErrorMsg(host.activity))
                }
            }

        }
    }

    /**
     * Unlike the other entry points, this checks neither the offline flag nor the applet type,
     * only that the user id is non-empty. It calls onError with no details on a missing id or on
     * final failure, and never touches records.
     */
    fun fetchFavoriteList(host: Host, page: Int?, pageSize: Int?, onSuccess: (FavoriteAppletListResp?) -> Unit, onError: () -> Unit) {
        val userId = host.finAppConfig.userId.orEmpty()
        if (userId.isEmpty()) {
            onError()
            return
        }

        val finStoreConfig = host.finAppInfo.finStoreConfig


        // Encoding works as elsewhere, so exactly one of the two ids sent is non-empty.
        var realUserId = userId
        var encodedUserId = ""
        if (finStoreConfig.encryptUserId) {
            encodedUserId = SdkCoreHolder.instance.encodeContentBySM(userId)
            realUserId = ""
        }

        // A null page becomes 1 and a null pageSize becomes 10. For example, (null, 20) requests
        // page 1 with 20 items, and the callback stores the same defaulted values for its retry.
        StoreApiProvider.getV1Api()
                .getFavoriteList(gSon.toJson(finStoreConfig), realUserId, encodedUserId, page ?: 1, pageSize
                        ?: 10)
                .enqueue(FavoriteListCallback(realUserId, encodedUserId, page ?: 1, pageSize ?: 10, onSuccess, finStoreConfig, onError))

    }

    /**
     * This is a plain nested class, not inner, so it cannot reach records. plainUserId receives
     * realUserId, which is empty when encryption is on. page and pageSize are stored with the same
     * defaults as the first request, and the retries send them that way.
     */
    internal class FavoriteListCallback(private val plainUserId: String, private val encodedUserId: String, private val page: Int?, private val pageSize: Int?, private val onSuccess: (FavoriteAppletListResp?) -> Unit, private val finStoreConfig: FinStoreConfig, private val onError: () -> Unit) : ApiCallback<ApiResponse<FavoriteAppletListResp>> {
        /**
         * After a transport failure the list request is sent once more to the retry endpoint with
         * the same ids and paging. An anonymous callback reports the final result.
         */
        override fun onFailure(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
            FLog.d("RestUtil", "request onFailure:$t")
            StoreApiProvider.getV1Api()
                    .retryGetFavoriteList(gSon.toJson(finStoreConfig), plainUserId, encodedUserId, page, pageSize)
                    .enqueue(object : ApiCallback<ApiResponse<FavoriteAppletListResp>>{
                        override fun onFailure(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
                            FLog.d("RestUtil", "request onFailure:$t")
                            val cause = t
                            // Any failure of the retry ends in onError; no third request is sent.
                            onError()
                        }

                        override fun onResponse(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, response: ApiResponseWrapper<ApiResponse<FavoriteAppletListResp>>) {
                            if (response.isSuccessful) {
                                val data = response.body() as ApiResponse<FavoriteAppletListResp>
                                // onSuccess receives the body's data as is, which may be null.
                                onSuccess(data.data)
                            } else {
                                FLog.d("RestUtil", "response is not successful:$response")
                                val error = ApiError.convert(response)
                                val errorMsg = error.errorMsg.let {
                                    if (it.isBlank()) error.bodyError else it
                                }
                                val cause = Throwable(errorMsg)
                                // A non-2xx status on the retry also ends in onError with no
                                // details.
                                onError()
                            }
                        }

                    })
        }

        /**
         * On the first attempt, a 2xx status goes straight to onSuccess. Any other status triggers
         * one retry, whose outcome is handled the same way as in onFailure.
         */
        override fun onResponse(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, response: ApiResponseWrapper<ApiResponse<FavoriteAppletListResp>>) {

            if (response.isSuccessful) {
                val data = response.body() as ApiResponse<FavoriteAppletListResp>
                onSuccess(data.data)
            } else {
                FLog.d("RestUtil", "response is not successful:$response")
                val error = ApiError.convert(response)
                val errorMsg = error.errorMsg.let {
                    if (it.isBlank()) error.bodyError else it
                }
                val cause = Throwable(errorMsg)

                StoreApiProvider.getV1Api()
                        .retryGetFavoriteList(gSon.toJson(finStoreConfig), plainUserId, encodedUserId, page, pageSize)
                        .enqueue(object : ApiCallback<ApiResponse<FavoriteAppletListResp>>{
                            override fun onFailure(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
                                FLog.d("RestUtil", "request onFailure:$t")
                                val cause = t
                                onError()
                            }

                            override fun onResponse(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, response: ApiResponseWrapper<ApiResponse<FavoriteAppletListResp>>) {
                                if (response.isSuccessful) {
                                    val data = response.body() as ApiResponse<FavoriteAppletListResp>
                                    // The retry's success passes the raw data, possibly null, to
                                    // onSuccess.
                                    onSuccess(data.data)
                                } else {
                                    FLog.d("RestUtil", "response is not successful:$response")
                                    val error = ApiError.convert(response)
                                    val errorMsg = error.errorMsg.let {
                                        if (it.isBlank()) error.bodyError else it
                                    }
                                    val cause = Throwable(errorMsg)
                                    // The final non-2xx result reaches the caller only as a bare
                                    // onError call.
                                    onError()
                                }
                            }

                        })
            }
        }

    }
}
