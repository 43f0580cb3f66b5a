/*
 * Lets an app replace an applet's built-in scope settings page with its own, using a handler
 * created from a class name by reflection.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

interface IScopeSettingHandler {

    companion object {
        fun getInstance(className: String?): IScopeSettingHandler? {
            return try {
                // A null name becomes an empty string, which Class.forName rejects, so the catch
                // returns null without printing anything.
                Class.forName(className ?: "").newInstance() as IScopeSettingHandler
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * 是否使用开发者自定义页面
     */
    fun customizeSettingPageOnAppletInfo(applet: FinApplet): Boolean

    /**
     * 打开开发者自定义页面
     */
    fun openCustomizeSettingPage(context:Context, applet: FinApplet)

}
