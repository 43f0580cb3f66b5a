/*
 * Lets an app replace the default applet about page with a subclass created by reflection from a
 * class name; the base implementation always declines.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

open class AboutAppletHandler {

    companion object {
        fun getInstance(className: String?): AboutAppletHandler? {
            if (className == null) return null
            return try {
                // Needs a public no-argument constructor; a missing class, a failed construction
                // or a class of the wrong type is printed and gives null.
                Class.forName(className).newInstance() as AboutAppletHandler
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * 打开自定义关于小程序页面。
     * @param context Context
     * @param appInfo FinAppInfo
     * @return 是否使用开发者自定义页面
     */
    open fun goToAboutPage(context: Context, appInfo: FinAppInfo): Boolean {
        return false
    }
}
