/*
 * Pins a home-screen shortcut that reopens an applet at a given page, then shows a hint dialog.
 * addToDesktop either hands off to a handler class named in the applet config or chooses a builder
 * by API level. Below Android O it uses the AndroidX compat shortcut classes. From O on it uses
 * the platform ShortcutManager, and it updates an already pinned shortcut instead of pinning a
 * second one. Both builders skip non-release applets and blank titles, take the icon from the
 * avatar in the image disk cache, and put the applet id, page path and API server into a deep-link
 * URI for the router activity.
 */
package com.syvonix.lib.applet.modules.shortcut

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.ImageCompressUtils
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.shortcut.dialog.ShortcutHintDialog

object ShortcutHelper {

    /**
     * A configured handler replaces the built-in behaviour entirely; it must be a class with a
     * public no-argument constructor that implements ShortcutHandler.
     */
    @JvmStatic
    fun addToDesktop(activity: FinAppHomeActivity, appInfo: FinAppInfo, appletCurrentPath: String) {
        val shortcutHandlerClass = activity.getAppletContainer().finContext.finAppConfig.shortcutHandlerClass
        if (shortcutHandlerClass.isNullOrEmpty()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                addCompatShortcut(activity, appInfo, appletCurrentPath)
            } else {
                addIconShortcut(activity, appInfo, appletCurrentPath)
            }
        } else {
            var shortcutHandler: ShortcutHandler? = null
            try {
                val clazz = Class.forName(shortcutHandlerClass)
                shortcutHandler = clazz.newInstance() as ShortcutHandler
            } catch (e: Exception) {
                FLog.w("ShortcutHelper", null, e)
            }
            // If loading, creating or casting the handler fails, the error is only logged and no
            // shortcut is added.
            shortcutHandler?.addToDesktop(activity, appInfo, appletCurrentPath)
        }
    }

    private fun addCompatShortcut(context: Context, info: FinAppInfo, path: String) {
        // Only applets whose appType is exactly "release" get a shortcut; a null appType is
        // treated as empty and also returns here.
        if (info.appType ?: "" != "release") {
            return
        }
        val label = info.appTitle ?: ""
        if (label.isNullOrBlank()) {
            return
        }
        // Any failure while decoding or compressing the cached avatar is swallowed, so the icon
        // stays null and the shortcut is still built, just without an icon.
        var iconCompat: IconCompat? = null
        try {
            val file = ImageLoader.get(context).getDiskCacheFile(info.appAvatar ?: "")
            val originBitmap = BitmapFactory.decodeFile(file.absolutePath)
            iconCompat = IconCompat.createWithBitmap(originBitmap?.let { ImageCompressUtils.compressBitmap(it, 100 * 1024) })
        } catch (e: Exception) {
        }

        val apiServer = info.finStoreConfig.apiServer
        val scheme = context.getString(R.string.fin_applet_router_url_scheme)
        // For appId "abc" and path "pages/index" this gives
        // <scheme>://applet/appid/abc?path=pages%2Findex&apiServer=<apiServer>; encoding the path
        // keeps its slashes and query characters inside the path parameter.
        val urlString =
            "$scheme://applet/appid/${info.appId ?: ""}?path=${Uri.encode(path)}&apiServer=$apiServer"
        val intent = Intent()
        // The explicit component sends the VIEW intent straight to the router activity in this
        // package, so no other activity can receive it.
        intent.component =
                ComponentName(context.packageName, "com.syvonix.lib.applet.modules.urlrouter.UrlRouterActivity")
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(urlString)

        try {
            // The shortcut id is the appId, so each applet maps to one shortcut and adding the
            // same applet again reuses that id.
            val builder = ShortcutInfoCompat.Builder(context, info.appId ?: "")
            if (iconCompat != null) {
                builder.setIcon(iconCompat)
            }
            builder.setIntents(arrayOf(intent))
            builder.setLongLabel(label)
            builder.setShortLabel(label)
            ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null)
            // The hint appears right after the pin request is sent, before the launcher or the
            // user has answered it.
            showAddShortcutHint(
                context,
                info
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun addIconShortcut(context: Context, info: FinAppInfo, path: String) {
        if (info.appType ?: "" != "release") {
            return
        }
        val label = info.appTitle ?: ""
        if (label.isNullOrBlank()) {
            return
        }
        var icon: Icon? = null
        try {
            val file = ImageLoader.get(context).getDiskCacheFile(info.appAvatar ?: "")
            val originBitmap = BitmapFactory.decodeFile(file.absolutePath)
            icon = Icon.createWithBitmap(originBitmap?.let { ImageCompressUtils.compressBitmap(it, 100 * 1024) })
        } catch (e: Exception) {
        }

        val apiServer = info.finStoreConfig.apiServer
        val scheme = context.getString(R.string.fin_applet_router_url_scheme)
        val urlString =
                "$scheme://applet/appid/${info.appId ?: ""}?path=${Uri.encode(path)}&apiServer=$apiServer"
        val intent = Intent()
        intent.component =
                ComponentName(context.packageName, "com.syvonix.lib.applet.modules.urlrouter.UrlRouterActivity")
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(urlString)

        try {
            val builder = ShortcutInfo.Builder(context, info.appId ?: "")
            if (icon != null) {
                builder.setIcon(icon)
            }

            val shortcut = builder.setIntent(intent)
                .setLongLabel(label)
                .setShortLabel(label)
                .build()

            // When this id is already pinned, the existing shortcut gets the new label, icon and
            // intent through updateShortcuts instead of a second pin request.
            val pinned = isShortcutPinned(context, info.appId ?: "")
            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
            if (pinned) {
                shortcutManager.updateShortcuts(listOf(shortcut))
            } else {
                shortcutManager.requestPinShortcut(shortcut, null)
            }

            showAddShortcutHint(
                context,
                info
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The shortcut manager lookup comes first, and the launcher provider is queried only when it
     * finds nothing, which is always the case below API 25.
     */
    private fun isShortcutPinned(context: Context, appId: String): Boolean {
        var exists = findPinnedShortcut(context, appId) != null
        if (!exists) {
            // Fall back to the launcher's favorites table when the shortcut manager does not list it
            val contentUri =
                Uri.parse("content://com.android.launcher3.settings/favorites?notify=true")
            // Rows match when their title equals the appId. A null cursor, or a launcher that does not
            // let this app read the table, leaves the result false.
            val cursor = try {
                context.contentResolver.query(
                    contentUri, null,
                    "title=?", arrayOf(appId),
                    null
                )
            } catch (e: SecurityException) {
                null
            }
            if (cursor != null) {
                // Any matching row counts as pinned, and the cursor is closed as soon as it has
                // been counted.
                exists = cursor.count > 0
                cursor.close()
            }
        }
        return exists
    }

    /**
     * Below API 25 the platform ShortcutManager is unavailable, so this returns null;
     * pinnedShortcuts holds only this app's pinned shortcuts, matched here by id.
     */
    private fun findPinnedShortcut(context: Context, id: String): ShortcutInfo? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
            shortcutManager.pinnedShortcuts.find {
                it.id == id
            }
        } else null
    }

    /**
     * A new dialog is built on each call, so the context must be able to host a dialog window,
     * like the activity passed to addToDesktop.
     */
    private fun showAddShortcutHint(context: Context, info: FinAppInfo) {
        ShortcutHintDialog(context, info).show()
    }
}
