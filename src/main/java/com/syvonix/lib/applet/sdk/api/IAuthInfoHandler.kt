/*
 * Lets an app customise the wording of an applet's authorization dialog and handle clicks on its
 * document link. An implementation is created by reflection from a class name, and
 * customizeAuthInfo returns its result asynchronously as an AuthInfo passed to IAuthInfoCallback.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

/**
 *  小程序未授权情况下，会弹出授权信息弹窗，您可以通过实现该类，在此弹窗上自定义文案信息，
 *  包括标题、文案以及法律类文件的名称和链接。
 */
public interface IAuthInfoHandler {

    companion object {
        fun getInstance(className: String?): IAuthInfoHandler? {
            // A blank name is treated like null, so no reflection is attempted for an empty
            // setting.
            return if (className == null || className.isBlank()) {
                null
            } else {
                try {
                    Class.forName(className).newInstance() as IAuthInfoHandler
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }
    }

    /**
     * Every field is nullable and defaults to null; JvmOverloads gives Java callers constructors
     * that take any leading subset of the four values.
     */
    public class AuthInfo @JvmOverloads constructor(
        public var title: String? = null,
        public var copyWriting: String? = null,
        public var docName: String? = null,
        public var docUrl: String? = null,
    )

    /**
     * 在小程序的调用接口中一般会弹出授权信息弹窗， 该方法的作用是自定义授权信息。
     * @param context Context
     * @param url String
     * @param appInfo FinAppInfo
     * @param callback IAuthInfoCallback
     */
    public fun customizeAuthInfo(
        context: Context,
        url: String,
        appInfo: FinAppInfo,
        callback: IAuthInfoCallback,
    )

    interface IAuthInfoCallback {
        fun authInfoCallback(info: AuthInfo)
    }

    public fun onDocLinkClicked(context: Context, appInfo: FinAppInfo, docName: String?, docUrl: String?): Boolean
}
