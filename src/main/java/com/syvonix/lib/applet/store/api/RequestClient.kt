/*
 * Declares the applet store's HTTP calls for Retrofit; each method only builds a Call, which the
 * caller runs. Every call carries the store configuration in one header, and the relative paths
 * have no leading slash so they resolve under the base path. Several requests come in pairs: an
 * encrypted form whose reply is wrapped in EncryptInfo and a plain form with the bare model; the
 * favorite calls also have retry forms that build the same request.
 */
package com.syvonix.lib.applet.store.api

import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.netdisk.NetDiskUploadResponse
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * The applet store's calls. The first argument of each is the store's FinStoreConfig as JSON,
 * which StoreConfigInterceptor turns into the target server and the store headers. Paths are
 * relative to "/api/v1/mop/" or "/api/v2/mop/", chosen by the StoreApiProvider getter.
 */
internal interface RequestClient {

    /**
     * A null hashcode leaves the mop-applet-hashcode header out, since Retrofit skips null header
     * values; device id and QR code sign are always sent.
     */
    @POST("runtime/applet/info/encrypted")
    fun encryptedRequest(
        @Header(STORE_CONFIG) storeConfig: String,
        @Header("mop-device-id") deviceId: String,
        @Header("mop-applet-hashcode") hashcode: String?,
        @Header("mop-qrcode-sign") mopQrCodeSign: String,
        @Body req: AppletInfoReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * Same request as encryptedRequest at the plain path; the reply holds FinStoreApp directly.
     */
    @POST("runtime/applet/info")
    fun plainRequest(
        @Header(STORE_CONFIG) storeConfig: String,
        @Header("mop-device-id") deviceId: String,
        @Header("mop-applet-hashcode") hashcode: String?,
        @Header("mop-qrcode-sign") mopQrCodeSign: String,
        @Body req: AppletInfoReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * The encrypted review lookup sends its request in a POST body, while reviewRequest below
     * sends appId and sequence as query parameters of a GET.
     */
    @POST("runtime/applet/review/encrypted")
    fun encryptedReviewRequest(
        @Header(STORE_CONFIG) storeConfig: String,
        @Header("mop-device-id") deviceId: String,
        @Body req: AppletInfoVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * appId and sequence go in the query string, so a call reads like review?appId=a1&sequence=3.
     */
    @GET("runtime/applet/review")
    fun reviewRequest(
        @Header(STORE_CONFIG) storeConfig: String,
        @Header("mop-device-id") deviceId: String,
        @Query("appId") appId: String,
        @Query("sequence") sequence: Int
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * The gray lookups take a GrayAppletVersionReq body, with the same optional hashcode header as
     * the info calls.
     */
    @POST("runtime/applet/gray/encrypted")
    fun encryptedGrayRequest(
        @Header(STORE_CONFIG) storeConfig: String,
        @Header("mop-device-id") deviceId: String,
        @Header("mop-applet-hashcode") hashcode: String?,
        @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    @POST("runtime/applet/gray")
    fun plainGrayRequest(
        @Header(STORE_CONFIG) storeConfig: String,
        @Header("mop-device-id") deviceId: String,
        @Header("mop-applet-hashcode") hashcode: String?,
        @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * The encrypted framework lookup is the same GET as getFrameworkInfo plus a uuid query
     * parameter; the reply type is the other difference.
     */
    @GET("runtime/latest-basic-pack")
    fun getEncryptedFrameworkInfo(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("appId") appId: String,
        @Query("organId") organId: String,
        @Query("sdkVersion") sdkVersion: String,
        @Query("uuid") uuid: String
    ): Call<ApiResponse<EncryptInfo<FrameworkInfo>>>

    /**
     * The plain lookup sends appId, organId and sdkVersion only.
     */
    @GET("runtime/latest-basic-pack")
    fun getFrameworkInfo(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("appId") appId: String,
        @Query("organId") organId: String,
        @Query("sdkVersion") sdkVersion: String
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * The user is sent both as userId and as encryptedUserId, each a query parameter.
     */
    @GET("runtime/favorite/state")
    fun getFavoriteState(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("appId") appId: String,
        @Query("userId") userId: String,
        @Query("encryptedUserId") encryptedUserId: String
    ): Call<ApiResponse<AppletFavoriteStateResp>>

    /**
     * Builds the same GET as getFavoriteState; a Retrofit Call runs only once, so a repeat needs a
     * new Call such as this.
     */
    @GET("runtime/favorite/state")
    fun retryGetFavoriteState(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("appId") appId: String,
        @Query("userId") userId: String,
        @Query("encryptedUserId") encryptedUserId: String
    ): Call<ApiResponse<AppletFavoriteStateResp>>

    /**
     * Add and cancel take the same request body and reply type; only the path tells them apart.
     */
    @POST("runtime/favorite/add")
    fun addFavorite(
        @Header(STORE_CONFIG) storeConfig: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * Same POST as addFavorite, for a second attempt with a fresh Call.
     */
    @POST("runtime/favorite/add")
    fun retryAddFavorite(
        @Header(STORE_CONFIG) storeConfig: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    @POST("runtime/favorite/cancel")
    fun cancelFavorite(
        @Header(STORE_CONFIG) storeConfig: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    @POST("runtime/favorite/cancel")
    fun retryCancelFavorite(
        @Header(STORE_CONFIG) storeConfig: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * page and pageSize are required here and always sent.
     */
    @GET("runtime/favorite/list")
    fun getFavoriteList(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("userId") userId: String,
        @Query("encryptedUserId") encryptedUserId: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Call<ApiResponse<FavoriteAppletListResp>>

    /**
     * Unlike getFavoriteList, page and pageSize may be null, and Retrofit then leaves those query
     * parameters out.
     */
    @GET("runtime/favorite/list")
    fun retryGetFavoriteList(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("userId") userId: String,
        @Query("encryptedUserId") encryptedUserId: String,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?
    ): Call<ApiResponse<FavoriteAppletListResp>>

    /**
     * Same endpoint and query names as getFavoriteList: the page number goes out as "page", so
     * pageNo 2 gives page=2.
     */
    @GET("runtime/favorite/list")
    fun fetchFavoriteApplets(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("userId") userId: String,
        @Query("encryptedUserId") encryptedUserId: String,
        @Query("page") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Call<ApiResponse<FavoriteAppletListResp>>

    /**
     * Here paging uses "pageNo" rather than "page"; containForbidden goes out as true or false.
     */
    @GET("runtime/applet/bind")
    fun fetchBindApplets(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("appClass") appClass: String,
        @Query("appStatus") appStatus: Int,
        @Query("containForbidden") containForbidden: Boolean,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Call<ApiResponse<FetchBindAppletResponse>>

    /**
     * Retrofit URL-encodes the search text, as it does the QR code content below.
     */
    @GET("runtime/applet/search")
    fun searchApplet(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("text") text: String
    ): Call<ApiResponse<SearchAppletResponse>>

    /**
     * The QR code text is sent as a query parameter, so a long code lengthens the URL.
     */
    @GET("runtime/applet/wx-qrcode")
    fun parseWXQrCode(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("qrCode") qrCode: String
    ): Call<ApiResponse<ParsedAppletInfo>>

    /**
     * The device id goes as a query parameter here, not as the mop-device-id header the info calls
     * use.
     */
    @GET("runtime/data-report/config")
    fun getReportConfig(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("deviceId") deviceId: String
    ): Call<ApiResponse<ReportConfig>>

    /** Sends a private report; the reply carries the store's report settings. */
    @POST("runtime/data-report/apm/private")
    fun reportPrivate(
        @Header(STORE_CONFIG) storeConfig: String,
        @Body req: PrivateReportReq,
        @Header("Content-Encoding") contentEncoding: String
    ): Call<ApiResponse<ReportConfig>>

    /** The applet's privacy notice (for applets whose privacySettingType is 2). */
    @GET("runtime/applet/privacy-setting")
    fun getPrivacySetting(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("appId") appId: String
    ): Call<ApiResponse<PrivacySetting>>

    /**
     * The reply's data is a single string.
     */
    @POST("runtime/domain-crts")
    fun postDomainCrts(
        @Header(STORE_CONFIG) storeConfig: String,
        @Body req: DomainCrtReq
    ): Call<ApiResponse<String>>

    @POST("runtime/crypto/user-key")
    fun getLatestUserKey(
        @Header(STORE_CONFIG) storeConfig: String,
        @Body req: UserCryptoKeyReq
    ): Call<ApiResponse<UserCryptoKeyResp>>

    @POST("runtime/license")
    fun getLicenseConfig(
        @Header(STORE_CONFIG) storeConfig: String,
        @Body req: LicenseConfigManager.LicenseReq
    ): Call<ApiResponse<LicenseConfigManager.LicenseConfig>>

    /** A user's feedback on an applet (the feedback screens' submission). */
    @POST("runtime/feedback")
    fun submitFeedback(
        @Header(STORE_CONFIG) storeConfig: String,
        @Body req: FeedbackReq
    ): Call<ApiResponse<Any>>

    /** A file put on the store's net disk (a feedback picture or log archive); the reply names it. */
    @Multipart
    @POST("runtime/netdisk/upload")
    fun uploadFile(
        @Header(STORE_CONFIG) storeConfig: String,
        @Part file: MultipartBody.Part
    ): Call<ApiResponse<NetDiskUploadResponse>>

    companion object {
        // The one header name every method here uses for the store configuration, so the
        // interceptor has a single name to read it from.
        const val STORE_CONFIG = "fin-applet-store-config-json"
    }
}
