/*
 * Fetches applet metadata either from an applet store server or from a locally registered handler,
 * turns the reply into a FinApplet and hands it to success or error callbacks. The public entry
 * points pick a request from the config: when encryptServerData is set, the V1 encrypted endpoints
 * are called and replies go through enqueueEncryptedInfo; otherwise the V2 plain endpoints are
 * called and replies go through enqueuePlainInfo. Both enqueue helpers end the same way: reuse the
 * passed-in applet when the reply carries no data, reject it through isWrongProjectType, fill a
 * missing sequence, copy the reply hashcode and call onSuccess. Network failures go to onError
 * with numeric codes and are recorded through the event recorder, but only for the release app
 * type.
 */
package com.syvonix.lib.applet.download

import android.annotation.SuppressLint
import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.localapi.handler.LocalAppletInfoConverter
import com.syvonix.lib.applet.handler.AppletHandlerLoader
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.isEqualTo
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.store.FinAppletType
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as ApiResponseWrapper
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.store.api.StoreApiProvider
import com.syvonix.lib.applet.utils.SdkCoreHolder
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CountDownLatch

/**
 * Loader bound to one application and one pair of app and store configs. Its only state beyond the
 * constructor values is the lazily read device id, so the loader can serve many requests one after
 * another.
 */
internal class StoreAppletLoader(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * Read once, on first use, and then reused as the device argument of every store call this
     * loader makes.
     */
    private val deviceId by lazy { DeviceManager(application).getDeviceId() }

    /**
     * Looked up on each conversion; its appletStore is handed to every toFinApplet call, both on
     * the network path and on the local path.
     */
    private fun getAppletDb() = StoreManager.getOrCreateInstance(application)

    /**
     * Requests applet info for a code through the store API. Sequence is not part of the request:
     * it is only used after the reply, to fill a zero sequence and to tag recorded events. The
     * caller's applet supplies the hashcode sent to the server and is the fallback when the reply
     * has no data.
     */
    fun loadAppletByCode(
        eventCode: Int,
        isApplet: Boolean,
        allowApplet: Boolean,
        codeId: String,
        sequence: Int?,
        appType: String,
        mopQrCodeSign: String,
        applet: FinApplet?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // memberUserId wins whenever it is non-empty; for example, memberUserId "" and userId "u1"
        // gives "u1".
        val userId =
            if (finAppConfig.memberUserId.isNotEmpty()) finAppConfig.memberUserId else finAppConfig.userId
        val encryptedUserId = if (finStoreConfig.encryptUserId) {
            // userId 也要使用 SM 加密
            SdkCoreHolder.instance.encodeContentBySM(userId)
        } else null
        val params = mutableListOf<AppletInfoReqExt>()
        // Only one id parameter is ever added: the SM-encoded value under the key encryptedUserId,
        // or else the raw id under userId when no encoded value was produced.
        if (encryptedUserId.isNotEmpty()) {
            params.add(AppletInfoReqExt("encryptedUserId", encryptedUserId!!))
        } else {
            params.add(AppletInfoReqExt("userId", userId))
        }
        if (finStoreConfig.encryptServerData) {
            // A fresh uuid is generated for each request; enqueueEncryptedInfo compares it with
            // the uuid inside the decrypted reply to tie that reply to this request.
            val uuid = UUID.randomUUID().toString()
            val realCall = StoreApiProvider.getV1Api().encryptedRequest(
                gSon.toJson(finStoreConfig),
                deviceId,
                applet?.hashcode,
                mopQrCodeSign,
                AppletInfoReq(finStoreConfig.apiServer, codeId, emptyList(), params, appType).apply {
                    setUuid(uuid)
                    generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
            )
            // codeId fills the appId slot, so events recorded for this call carry the code rather
            // than an app id.
            enqueueEncryptedInfo(
                eventCode,
                isApplet,
                allowApplet,
                codeId,
                appType,
                sequence,
                applet,
                realCall,
                uuid,
                onSuccess,
                onError
            )
        } else {
            // The plain path sets no uuid, so its reply is converted without any echo check.
            val realCall = StoreApiProvider.getV2Api().plainRequest(
                gSon.toJson(finStoreConfig),
                deviceId,
                applet?.hashcode,
                mopQrCodeSign,
                AppletInfoReq(finStoreConfig.apiServer, codeId, emptyList(), params, appType).apply {
                    generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
            )
            enqueuePlainInfo(
                eventCode,
                isApplet,
                allowApplet,
                codeId,
                appType,
                sequence,
                applet,
                realCall,
                onSuccess,
                onError
            )
        }
    }

    /**
     * Asks the app-configured local handler for applet info instead of the store server, converts
     * the FetchAppletInfo into a FinApplet and applies the same project type rule as the network
     * path. When shouldAwaitAppletData is true, the calling thread blocks until the handler
     * reports success or error.
     */
    private fun fetchLocalApplet(
        isApplet: Boolean,
        allowApplet: Boolean,
        appId: String,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        extraData: Map<String, Any?>?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit,
        shouldAwaitAppletData: Boolean
    ) {
        // The handler class comes from the app config; if no handler can be loaded, the caller
        // gets error 13021 and no request is made.
        val handlerClass = finAppConfig.getLocalInterfaceAppletHandlerClass()
        val handler = AppletHandlerLoader.loadHandler(handlerClass)
        if (handler == null) {
            onError(
                ApiError.withError(
                    application.getLocalResString(
                        R.string.fin_applet_error_code_local_interface_applet_handler_is_null
                    ),
                    13021
                )
            )
            return
        }

        // 需要同步等待时，阻塞到回调结束
        var latch: CountDownLatch? = null
        // The latch exists only in blocking mode; every terminal callback uses latch?. so the
        // non-blocking mode needs no separate branch.
        if (shouldAwaitAppletData) {
            latch = CountDownLatch(1)
        }
        val apiServer = finStoreConfig.apiServer
        // A blank appType leaves the request's type as fromLocalInterface set it; otherwise it is
        // parsed through FinAppletType.parse.
        val request = IFinAppletRequest.fromLocalInterface(apiServer, appId).apply {
            if (appType.isNotBlank()) {
                setAppType(FinAppletType.parse(appType))
            }
            setExtraData(extraData)
            setStartParams(startParams)
        }
        handler.getAppletInfo(application, request, object : FinCallback<FetchAppletInfo> {

            override fun onSuccess(result: FetchAppletInfo) {
                val appletInfo = LocalAppletInfoConverter.convert(result)
                // Tagged with the LOCAL_INTERFACE type name and given no hashcode. Unlike the
                // network path, no sequence is filled in here.
                val applet = appletInfo.toFinApplet(
                    IFinAppletRequest.Type.LOCAL_INTERFACE.name,
                    null,
                    getAppletDb().appletStore,
                    appType,
                    apiServer,
                    extraData,
                    null
                )
                // A mismatched project type gives error 11013, with the applet's projectType
                // formatted into the localized message.
                if (isWrongProjectType(isApplet, allowApplet, applet)) {
                    onError.invoke(
                        ApiError.withError(
                            application.getLocalResString(
                                R.string.fat_incorrect_project_type,
                                applet.projectType
                            ),
                            11013
                        )
                    )
                    // Counted down before returning, because the success path otherwise reaches
                    // countDown only after onSuccess; skipping it would leave a blocking caller
                    // waiting forever.
                    latch?.countDown()
                    return
                }
                onSuccess.invoke(applet)
                latch?.countDown()
            }

            // Progress is ignored and does not release the latch; only onSuccess or onError ends
            // the wait.
            override fun onProgress(progress: Int, message: String?) {
            }

            override fun onError(statusCode: Int, message: String?) {
                // The handler's status code serves as both the error code and httpStatusCode; a
                // null message becomes "".
                onError.invoke(ApiError.withError(message.orEmpty(), statusCode).apply {
                    httpStatusCode = statusCode
                })
                latch?.countDown()
            }

        })
        // In blocking mode this returns only after one terminal callback has run; with no latch it
        // returns at once and the callbacks may run later.
        latch?.await()
    }

    /**
     * Loads applet info by one of three routes: the local handler when isLocal is set, a specific
     * review build by sequence, or otherwise a gray-release lookup driven by the version config
     * list. Each network route has an encrypted and a plain variant chosen by encryptServerData.
     */
    fun loadGrayAppletVersion(
        eventCode: Int,
        isApplet: Boolean,
        allowApplet: Boolean,
        isLocal: Boolean,
        appId: String,
        appType: String,
        sequence: Int?,
        applet: FinApplet?,
        version: List<GrayAppletVersionConfig>?,
        startParams: FinAppInfo.StartParams?,
        extraData: Map<String, Any?>?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        if (isLocal) {
            // The local route is always non-blocking here (the last argument is false), so this
            // method returns before the handler answers.
            fetchLocalApplet(
                isApplet,
                allowApplet,
                appId,
                appType,
                startParams,
                extraData,
                onSuccess,
                onError,
                false
            )
            return
        }
        // 体验版按 sequence 获取
        if (appType == "review" && sequence != null && !sequence.isEqualTo(0)) {
            // The review route needs appType "review" and a non-null, non-zero sequence; "review"
            // with sequence 0 or null falls through to the gray lookup below.
            if (finStoreConfig.encryptServerData) {
                val uuid = UUID.randomUUID().toString()
                // Same memberUserId rule as loadAppletByCode. Only the encrypted review request
                // carries the user id; the plain review request sends just appId and sequence.
                val userId =
                    if (finAppConfig.memberUserId.isNotEmpty()) finAppConfig.memberUserId else finAppConfig.userId
                val call = StoreApiProvider.getV1Api().encryptedReviewRequest(
                    gSon.toJson(finStoreConfig),
                    deviceId,
                    AppletInfoVersionReq(appId, sequence!!, userId).apply {
                        setUuid(uuid)
                        generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    })
                enqueueEncryptedInfo(
                    eventCode,
                    isApplet,
                    allowApplet,
                    appId,
                    appType,
                    sequence,
                    applet,
                    call,
                    uuid,
                    onSuccess,
                    onError
                )
            } else {
                val call = StoreApiProvider.getV2Api().reviewRequest(
                    gSon.toJson(finStoreConfig),
                    deviceId,
                    appId,
                    sequence!!
                )
                enqueuePlainInfo(
                    eventCode,
                    isApplet,
                    allowApplet,
                    appId,
                    appType,
                    sequence,
                    applet,
                    call,
                    onSuccess,
                    onError
                )
            }
        } else {
            // Gray lookup: the version configs are sent with an empty Exp, and a null version list
            // is sent as an empty list.
            if (finStoreConfig.encryptServerData) {
                val uuid = UUID.randomUUID().toString()
                val call = StoreApiProvider.getV1Api().encryptedGrayRequest(
                    gSon.toJson(finStoreConfig),
                    deviceId,
                    applet?.hashcode,
                    GrayAppletVersionReq(
                        appId,
                        version ?: emptyList(),
                        Exp()
                    ).apply {
                        setUuid(uuid)
                        // The encrypted gray request is signed with generateSignV2; every other
                        // request built in this class uses generateSign.
                        generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    }
                )
                enqueueEncryptedInfo(
                    eventCode,
                    isApplet,
                    allowApplet,
                    appId,
                    appType,
                    sequence,
                    applet,
                    call,
                    uuid,
                    onSuccess,
                    onError
                )
            } else {
                // Before signing, an xUserId entry is rewritten to an SM-encoded encryptedUserId
                // entry when encryptUserId is on, matching how loadAppletByCode sends the user id.
                val call = StoreApiProvider.getV2Api().plainGrayRequest(
                    gSon.toJson(finStoreConfig),
                    deviceId,
                    applet?.hashcode,
                    GrayAppletVersionReq(
                        appId,
                        (version ?: emptyList()).onEach { config ->
                            if (config.key == "xUserId" && finStoreConfig.encryptUserId) {
                                // userId 也要使用 SM 加密
                                val userId = config.value.toString()
                                // The rewrite changes the caller's config objects in place, so the
                                // caller's list holds the encoded entry afterwards. Because the
                                // key is renamed, passing the same list again does not encode the
                                // value twice.
                                if (userId.isNotEmpty()) {
                                    config.key = "encryptedUserId"
                                    config.value =
                                        SdkCoreHolder.instance.encodeContentBySM(userId)
                                }
                            }
                        },
                        Exp()
                    ).apply {
                        generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    }
                )
                enqueuePlainInfo(
                    eventCode,
                    isApplet,
                    allowApplet,
                    appId,
                    appType,
                    sequence,
                    applet,
                    call,
                    onSuccess,
                    onError
                )
            }
        }
    }

    /**
     * Fills the sequence only when the applet has none yet (0). For example, an applet with
     * sequence 0 and sequence 5 becomes 5, while an applet with sequence 3 keeps 3.
     */
    private fun applySequence(applet: FinApplet?, sequence: Int?) {
        if (applet != null && applet.sequence == 0 && sequence != null) {
            applet.sequence = sequence
        }
    }

    /**
     * Sends an encrypted store call and handles its reply. The reply data is decrypted with
     * sdkSecret and accepted only when its uuid matches the one sent. A failed HTTP status, a uuid
     * mismatch, a wrong project type and a transport failure each end in onError; the rest ends in
     * onSuccess.
     */
    @SuppressLint("CheckResult")
    private fun enqueueEncryptedInfo(
        eventCode: Int,
        isApplet: Boolean,
        allowApplet: Boolean,
        appId: String,
        appType: String,
        sequence: Int?,
        applet: FinApplet?,
        call: ApiCall<ApiResponse<EncryptInfo<FinStoreApp>>>,
        uuid: String,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // The URL is taken from the request before enqueueing so both callbacks can record it.
        val url = call.request().url().toString()
        // Shared by both callbacks; it is set before recordEvent reads it, so the recorded message
        // matches the reported error.
        var errorMessage = ""
        call.enqueue(object : ApiCallback<ApiResponse<EncryptInfo<FinStoreApp>>> {
            @SuppressLint("StaticFieldLeak")
            override fun onResponse(
                call: ApiCall<ApiResponse<EncryptInfo<FinStoreApp>>>,
                response: ApiResponseWrapper<ApiResponse<EncryptInfo<FinStoreApp>>>
            ) {
                // The reply is processed inside async, and return@runAsync leaves only this block.
                runAsync {
                    // For a non-success HTTP status the error becomes 12003 with a localized
                    // message. The also block runs before onError is invoked, so errorMessage
                    // already holds bodyError when recordEvent runs.
                    if (!response.isSuccessful) {
                        onError(
                            ApiError.convert(response).translateSpecificError(
                                12003,
                                application.getLocalResString(
                                    R.string.fin_applet_error_code_get_applet_info_failed
                                ),
                                application
                            ).also {
                                errorMessage = it.bodyError
                            }
                        )
                        // Recorded with an empty uuid, scheme and hash, hitCache false, and -1
                        // when no sequence was given.
                        recordEvent(
                            appId,
                            "",
                            sequence.orDefault(-1),
                            appType,
                            false,
                            "",
                            "",
                            finStoreConfig.apiServer,
                            url,
                            errorMessage,
                            System.currentTimeMillis(),
                            eventCode
                        )
                    } else {
                        // A successful HTTP status is taken to carry a body; data inside it may
                        // still be null and is handled below.
                        val body = response.body()!!
                        var newApplet = body.data?.let {
                            val decryptInfo = it.decryptInfo(
                                finStoreConfig.sdkSecret, FinStoreApp::class.java
                            )
                            // A uuid that differs from the one sent fails with code 12006 and
                            // httpStatusCode 500, and the decrypted data is never converted.
                            if (decryptInfo.uuid != uuid) {
                                val error = ApiError.withError(
                                    application.getLocalResString(
                                        R.string.fin_applet_error_code_applet_info_decrypt_failed
                                    ).orDefault(),
                                    12006
                                ).also {
                                    it.httpStatusCode = 500
                                }
                                onError(error)
                                return@runAsync

                            }
                            val finStoreApp = decryptInfo.data!!
                            // The decrypted FinStoreApp is converted with the reply's hashcode and
                            // no type name or extra data.
                            finStoreApp.toFinApplet(
                                null, null, getAppletDb().appletStore,
                                appType, finStoreConfig.apiServer,
                                null, body.hashcode
                            )
                        }
                        if (newApplet == null) {
                            // When the reply has no data, the applet the caller passed in is
                            // reused. On this path that applet must be non-null, or the !! throws
                            // inside runAsync.
                            newApplet = applet!!
                        }
                        // The same rule checks both a freshly converted applet and the reused
                        // caller applet.
                        if (isWrongProjectType(isApplet, allowApplet, newApplet)) {
                            onError(
                                ApiError.withError(
                                    application.getLocalResString(
                                        R.string.fat_incorrect_project_type,
                                        newApplet.projectType
                                    ),
                                    11013
                                )
                            )
                            return@runAsync
                        }
                        // hashcode is then overwritten from the reply, so even a reused caller
                        // applet leaves with the server's current hashcode.
                        applySequence(newApplet, sequence)
                        newApplet.hashcode = body.hashcode
                        onSuccess(newApplet)
                    }
                }
            }

            // Transport failures: both branches report the same 12003 error to the caller, and
            // only the recorded message differs. A timeout with a blank message is recorded as
            // "Socket timeout", and other throwables record their message or "".
            override fun onFailure(call: ApiCall<ApiResponse<EncryptInfo<FinStoreApp>>>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    val localizedMessage = t.localizedMessage
                    errorMessage =
                        if (localizedMessage.isNullOrBlank()) "Socket timeout" else localizedMessage
                    onError(
                        ApiError.withError(
                            application.getLocalResString(
                                R.string.fin_applet_error_code_get_applet_info_failed
                            ),
                            12003
                        )
                    )
                } else {
                    errorMessage = t.localizedMessage ?: ""
                    onError(
                        ApiError.withError(
                            application.getLocalResString(
                                R.string.fin_applet_error_code_get_applet_info_failed
                            ),
                            12003
                        )
                    )
                }
                // Recorded after onError has already been invoked, using the message set just
                // above.
                recordEvent(
                    appId,
                    "",
                    sequence.orDefault(-1),
                    appType,
                    false,
                    "",
                    "",
                    finStoreConfig.apiServer,
                    url,
                    errorMessage,
                    System.currentTimeMillis(),
                    eventCode
                )
            }
        })
    }

    /**
     * Plain counterpart of enqueueEncryptedInfo: the reply data is converted directly, with no
     * decryption and no uuid check. Fallback, type check, sequence fill, hashcode copy and failure
     * handling follow the same order.
     */
    @SuppressLint("CheckResult")
    private fun enqueuePlainInfo(
        eventCode: Int,
        isApplet: Boolean,
        allowApplet: Boolean,
        appId: String,
        appType: String,
        sequence: Int?,
        applet: FinApplet?,
        call: ApiCall<ApiResponse<FinStoreApp>>,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        val url = call.request().url().toString()
        var errorMessage = ""
        call.enqueue(object : ApiCallback<ApiResponse<FinStoreApp>> {
            @SuppressLint("StaticFieldLeak")
            override fun onResponse(
                call: ApiCall<ApiResponse<FinStoreApp>>,
                response: ApiResponseWrapper<ApiResponse<FinStoreApp>>
            ) {
                runAsync {
                    if (!response.isSuccessful) {
                        onError(
                            ApiError.convert(response).translateSpecificError(
                                12003,
                                application.getLocalResString(
                                    R.string.fin_applet_error_code_get_applet_info_failed
                                ),
                                application
                            ).also {
                                errorMessage = it.bodyError
                            }
                        )
                        // sequence orDefault -1 is the infix form of sequence.orDefault(-1) used
                        // in the encrypted path.
                        recordEvent(
                            appId,
                            "",
                            sequence orDefault -1,
                            appType,
                            false,
                            "",
                            "",
                            finStoreConfig.apiServer,
                            url,
                            errorMessage,
                            System.currentTimeMillis(),
                            eventCode
                        )
                    } else {
                        val body = response.body()!!
                        // A null data field gives null here and leads to the fallback below.
                        var newApplet =
                            body.data?.toFinApplet(
                                null, null, getAppletDb().appletStore,
                                appType, finStoreConfig.apiServer,
                                null, body.hashcode
                            )
                        // Same fallback as the encrypted path: a reply with no data reuses the
                        // caller's applet.
                        if (newApplet == null) {
                            newApplet = applet!!
                        }
                        if (isWrongProjectType(isApplet, allowApplet, newApplet)) {
                            onError(
                                ApiError.withError(
                                    application.getLocalResString(
                                        R.string.fat_incorrect_project_type,
                                        newApplet.projectType
                                    ),
                                    11013
                                )
                            )
                            return@runAsync
                        }
                        // As in the encrypted path, a zero sequence is filled in and the reply
                        // hashcode replaces the applet's.
                        applySequence(newApplet, sequence)
                        newApplet.hashcode = body.hashcode
                        onSuccess(newApplet)
                    }
                }
            }

            // Identical in structure to the encrypted onFailure: a single 12003 error for the
            // caller, with a more specific message kept for the event.
            override fun onFailure(call: ApiCall<ApiResponse<FinStoreApp>>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    val localizedMessage = t.localizedMessage
                    errorMessage =
                        if (localizedMessage.isNullOrBlank()) "Socket timeout" else localizedMessage
                    onError(
                        ApiError.withError(
                            application.getLocalResString(
                                R.string.fin_applet_error_code_get_applet_info_failed
                            ),
                            12003
                        )
                    )
                } else {
                    errorMessage = t.localizedMessage ?: ""
                    onError(
                        ApiError.withError(
                            application.getLocalResString(
                                R.string.fin_applet_error_code_get_applet_info_failed
                            ),
                            12003
                        )
                    )
                }
                // Recorded after onError, with the same empty and default fields as the
                // HTTP-failure event.
                recordEvent(
                    appId,
                    "",
                    sequence orDefault -1,
                    appType,
                    false,
                    "",
                    "",
                    finStoreConfig.apiServer,
                    url,
                    errorMessage,
                    System.currentTimeMillis(),
                    eventCode
                )
            }
        })
    }

    /**
     * Forwards a fetch event to the shared event recorder, but only when appType is "release"; any
     * other type returns without recording. appType is used only for this filter and is not passed
     * on.
     */
    private fun recordEvent(
        appId: String,
        uuid: String,
        sequence: Int,
        appType: String,
        hitCache: Boolean,
        scheme: String,
        hash: String,
        server: String,
        url: String,
        errMsg: String,
        timestampMS: Long,
        controlEventCode: Int
    ) {
        if (appType != "release") {
            return
        }
        eventRecorder.updateFullEvent(
            appId,
            uuid,
            sequence,
            hitCache,
            scheme,
            hash,
            server,
            url,
            errMsg,
            timestampMS,
            controlEventCode
        )
    }

    /**
     * Holds the project type rule so both the loader and other code in the package can call it
     * without an instance.
     */
    companion object ProjectTypeChecker {
        /**
         * Applet 的 project_type 不是想要的类型
         */
        fun isWrongProjectType(
            isApplet: Boolean,
            allowApplet: Boolean,
            finApplet: FinApplet
        ): Boolean {
            // With isApplet true, a result is accepted when it is an applet and applets are
            // allowed, or when it is a component. For example, allowApplet false with an applet
            // that is not a component gives true (wrong). With isApplet false, only components are
            // rejected.
            return if (isApplet) {
                if (finApplet.isApplet && allowApplet) {
                    false
                } else {
                    !finApplet.isComponent
                }
            } else {
                finApplet.isComponent
            }
        }
    }

}
