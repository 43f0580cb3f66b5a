package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.google.gson.JsonParser
import com.syvonix.lib.applet.R
import retrofit2.Response

/**
 * A failed store request: the HTTP status, the server's errcode and error text, and the raw error
 * body. A local code (9000 to 13030) and message replace them where the SDK sets its own.
 */
class ApiError(
    var httpStatusCode: Int = 0,
    val errcode: String = "",
    val errorMsg: String = "",
    val bodyError: String = "",
    private val localCode: Int? = null
) {

    /** The code handed on to callbacks: the local one, else the HTTP status. */
    val errorCode: Int get() = localCode ?: httpStatusCode

    /** The SDK's code for this failure: the local one, else 9000 (unknown). */
    fun getErrorLocalCode(context: Context): Int = localCode ?: 9000

    fun getErrorMsg(context: Context): String =
        errorMsg.ifBlank { bodyError.ifBlank { context.getString(R.string.fin_applet_error_code_unknown) } }

    fun getErrorTitle(context: Context): String =
        getTitleError(getErrorLocalCode(context))?.title
            ?: context.getString(R.string.fin_applet_loading_failed_tip_without_message)

    /**
     * A server error whose errcode the server named keeps its own text under the given code;
     * anything else (network failures, empty answers) becomes the given code and message.
     */
    fun translateSpecificError(code: Int, message: String, context: Context): ApiError =
        if (errcode.isNotEmpty() && errorMsg.isNotBlank()) ApiError(httpStatusCode, errcode, errorMsg, bodyError, code)
        else ApiError(httpStatusCode, errcode, message, bodyError, code)

    /** Codes whose failure has a title of its own (shown where no Context is at hand). */
    enum class TitleError(val code: Int, val title: String) {
        DOWNLOAD_FRAMEWORK(12023, "Base library download failed"),
        DOWNLOAD_APPLET(12024, "Download failed")
    }

    override fun toString(): String =
        "ApiError(httpStatusCode=$httpStatusCode, errcode=$errcode, errorMsg=$errorMsg, bodyError=$bodyError, localCode=$localCode)"

    companion object {
        /** Reads the status and the server's {errcode, error} from a failed response. */
        @JvmStatic
        fun convert(response: Response<*>): ApiError = fromBody(response.code()) { response.errorBody()?.string() }

        /** The same, from a failed download's OkHttp response. */
        @JvmStatic
        fun convert(response: okhttp3.Response): ApiError = fromBody(response.code()) { response.body()?.string() }

        private fun fromBody(code: Int, readBody: () -> String?): ApiError {
            val body = try {
                readBody().orEmpty()
            } catch (e: Exception) {
                ""
            }
            val json = try {
                JsonParser.parseString(body).takeIf { it.isJsonObject }?.asJsonObject
            } catch (e: Exception) {
                null
            }
            return ApiError(
                code,
                json?.get("errcode")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
                json?.get("error")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
                body
            )
        }

        /** A failure the SDK itself found, with its local code. */
        @JvmStatic
        fun withError(message: String?, code: Int): ApiError = ApiError(errorMsg = message.orEmpty(), localCode = code)

        @JvmStatic
        fun getTitleError(code: Int): TitleError? = TitleError.values().firstOrNull { it.code == code }
    }
}
