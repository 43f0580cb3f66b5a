/*
 * Maps NFC outcomes to numeric error codes and localized messages, and builds the JSON result the
 * NFC APIs return. Each failure constant uses the shared toJson, which reads its string resource
 * and attaches errCode. OK overrides toJson to build a success result instead.
 */
package com.syvonix.lib.applet.api.nfc

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import org.json.JSONObject

/**
 * code is the number sent back as errCode. The codes run from 13000 to 13024 with gaps and are not
 * in declaration order, so anything that looks up a constant by code must compare values, not
 * ordinals.
 */
internal enum class NfcErrorCode(
    val code: Int,
    val messageResId: Int
) {

    /**
     * OK has resource id 0, which getString cannot resolve. This override keeps the shared toJson
     * from ever reading it.
     */
    OK(0, 0) {
        override fun toJson(context: Context, event: String): JSONObject {
            return apiOk(event)
                .put("errCode", code)
        }
    },

    NOT_SUPPORTED(13000, R.string.fin_error_nfc_not_supported),
    IS_OFF(13001, R.string.fin_error_nfc_is_off),

    /** 未知错误 */
    UNKNOWN_ERROR(13010, R.string.fin_error_nfc_unknown),

    /** 用户没有授权使用 NFC 权限 */
    USER_NOT_AUTHORIZED(13019, R.string.fin_error_user_not_authorized),

    /** 传入的参数错误 */
    INVALID_PARAMETER(13011, R.string.fin_error_invalid_parameter),

    /** 解析 Ndef 类型的 payload 失败 */
    PARSE_NDEF_MSG_FAILED(13012, R.string.fin_error_parse_ndef_msg_failed),

    /** 已经开启搜寻 */
    DISCOVERY_ALREADY_STARTED(13021, R.string.fin_error_nfc_discovery_already_started),

    /** 未开始搜寻 */
    DISCOVERY_NOT_STARTED(13018, R.string.fin_error_nfc_discovery_not_started),

    /** 连接已存在，拒绝重复操作 */
    TECH_ALREADY_CONNECTED(13022, R.string.fin_error_tech_already_connected),

    /** 连接还没建立，无法进行读写操作 */
    TECH_NOT_CONNECTED(13023, R.string.fin_error_tech_not_connected),

    /** 找不到 NFC 标签 */
    TAG_NOT_DISCOVERED(13013, R.string.fin_error_nfc_tag_not_discovered),

    /** 传入的 nfc-tech 错误 */
    INVALID_TECH(13014, R.string.fin_error_invalid_tech),

    /** 要连接的 nfc-tech 不可用 */
    UNAVAILABLE_TECH(13015, R.string.fin_error_unavailable_tech),

    /** 当前设备不支持该功能 */
    FUNCTION_NOT_SUPPORT(13024, R.string.fin_error_function_not_support),

    /** 调用 Android 底层返回了异常 */
    SYSTEM_INTERNAL_ERROR(13017, R.string.fin_error_system_internal_error),

    /** 连接 NFC 设备失败 */
    CONNECT_FAIL(13016, R.string.fin_error_connect_fail);

    /**
     * For example, IS_OFF with event "startDiscovery" gives apiFail("startDiscovery", ":" plus the
     * IS_OFF message) with errCode 13001 put on it.
     */
    open fun toJson(context: Context, event: String): JSONObject {
        return apiFail(event, ":" + context.getString(messageResId))
            .put("errCode", code)
    }

}
