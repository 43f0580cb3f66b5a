package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * 小程序关于页面中隐私保护指引的文案信息，其中：
 *      docName: 文件名称，
 *      docUrl: 文件链接。
 */

public interface IPrivacyHandler {

    public companion object {
        fun getInstance(className: String?): IPrivacyHandler? {
            // Blank names return null without a lookup. Any failure to load, instantiate or cast
            // also returns null.
            return if (className == null || className.isBlank()) {
                null
            } else {
                try {
                    Class.forName(className).newInstance() as IPrivacyHandler
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }
    }

    public class PrivacyInfo @JvmOverloads constructor(
        public var docName: String? = null,
        public var docUrl: String? = null,
    )

    /**
     * 获取小程序关于页面中展示的隐私信息
     * @param context Context
     * @param appInfo FinAppInfo
     * @param callback 返回PrivacyInfo的实现
     */
    public fun getPrivacyInfo(
        context: Context,
        appInfo: FinAppInfo,
        callback: GetPrivacyInfoCallback,
    )

    interface GetPrivacyInfoCallback {
        /**
         * Only a success path exists, so an implementation has no way to report failure through
         * this callback.
         */
        fun onSuccess(info: PrivacyInfo)
    }

    /**
     * 点击小程序关于页面中展示的链接时调用。
     * @param context Context
     * @param appInfo FinAppInfo
     * @param docName String?
     * @param docUrl String?
     */
    public fun onDocLinkClicked(context: Context, appInfo: FinAppInfo, docName: String?, docUrl: String?) : Boolean
}
