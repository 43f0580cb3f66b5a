package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.favorite.FavoriteManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.startAboutAppletActivity
import com.syvonix.lib.applet.main.startAppletScopeSettingActivity
import com.syvonix.lib.applet.main.startFeedBackAppletActivity
import com.syvonix.lib.applet.modules.ext.toast
import com.syvonix.lib.applet.modules.shortcut.ShortcutHelper

/**
 * The capsule's "more" menu over the applet: a panel of the menu's items (at the bottom in
 * portrait, at the right in landscape) on a dimmed screen; a tap on the dimmed part or on an item
 * closes it. Its listener may put a header (icon, title, description) over the items.
 */
abstract class AbsMoreMenu(context: Context) : FrameLayout(context) {

    /** The header shown over the items; an empty title shows none. */
    interface MoreMenuListener {
        fun getIconRes(): Int
        fun getTitle(): String
        fun getDescription(): String
    }

    /** One item: its view id, its text and what it does. */
    protected class Item(val id: Int, val textRes: Int, val action: () -> Unit)

    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        isClickable = true
    }
    private var listener: MoreMenuListener? = null
    private var orientation = Configuration.ORIENTATION_PORTRAIT

    init {
        visibility = View.GONE
        setBackgroundColor(Color.argb(128, 0, 0, 0))
        setOnClickListener { dismiss() }
        addView(panel)
        updateOrientation(orientation)
    }

    /** The items of this menu, in their order. */
    protected abstract fun items(): List<Item>

    fun setMoreMenuListener(listener: MoreMenuListener?) {
        this.listener = listener
    }

    /** Configuration.ORIENTATION_*: the panel stands at the bottom (portrait) or at the right. */
    fun updateOrientation(orientation: Int) {
        this.orientation = orientation
        val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        val width = (resources.displayMetrics.density * 320).toInt()
        panel.layoutParams = if (landscape) {
            LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.END)
        } else {
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        }
    }

    fun isShowing(): Boolean = visibility == View.VISIBLE

    fun show() {
        panel.removeAllViews()
        val pad = (resources.displayMetrics.density * 16).toInt()
        listener?.takeIf { it.getTitle().isNotEmpty() }?.let { header ->
            panel.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(pad, pad, pad, pad)
                if (header.getIconRes() != 0) {
                    addView(ImageView(context).apply { setImageResource(header.getIconRes()) })
                }
                addView(TextView(context).apply {
                    text = header.getTitle()
                    setTextColor(Color.BLACK)
                    setPadding(pad, 0, 0, 0)
                })
                addView(TextView(context).apply {
                    text = header.getDescription()
                    setTextColor(Color.GRAY)
                    setPadding(pad, 0, 0, 0)
                })
            })
        }
        for (item in items()) {
            panel.addView(TextView(context).apply {
                id = item.id
                setText(item.textRes)
                setTextColor(Color.BLACK)
                setPadding(pad, pad, pad, pad)
                setOnClickListener {
                    dismiss()
                    item.action()
                }
            })
        }
        visibility = View.VISIBLE
        bringToFront()
    }

    fun dismiss() {
        visibility = View.GONE
    }

    companion object {
        /**
         * The SDK's menu for the applet this host runs: about, add to or remove from the user's
         * favourites (unless the SDK's settings hide it), settings, feedback, and add to desktop in
         * the container.
         */
        fun create(host: Host): AbsMoreMenu = AppletMoreMenu(host)
    }

    private class AppletMoreMenu(private val host: Host) : AbsMoreMenu(host.activity) {
        override fun items(): List<Item> = listOf(
            Item(R.id.fin_applet_more_menu_about, R.string.fin_applet_more_menu_about) {
                context.startAboutAppletActivity(host.appId)
            },
            favoriteItem(),
            Item(R.id.fin_applet_more_menu_setting, R.string.fin_applet_about_scope_setting) {
                context.startAppletScopeSettingActivity(host.appId, host.finAppInfo.appTitle)
            },
            Item(R.id.fin_applet_more_menu_feedback, R.string.fin_applet_more_menu_feedback_and_complaint) {
                startFeedBackAppletActivity(context, host.appId)
            }
        ).filterNotNull() + listOfNotNull((host.activity as? FinAppHomeActivity)?.let { home ->
            Item(R.id.fin_applet_more_menu_desktop, R.string.fin_applet_more_menu_desktop) {
                ShortcutHelper.addToDesktop(home, host.finAppInfo, host.getPageManager()?.getCurrentPage()?.pagePath.orEmpty())
            }
        })

        /** Adds the applet to the user's favourites at the store, or removes it when it is one; a refusal shows as a toast. */
        private fun favoriteItem(): Item? {
            if (host.finAppConfig.uiConfig?.isHideFavoriteMenu == true) return null
            val favorites = FavoriteManager.instance
            val answer = object : FinCallback<Any> {
                override fun onSuccess(result: Any?) = Unit
                override fun onError(code: Int, error: String?) {
                    host.activity.runOnUiThread { context.toast(error.orEmpty()) }
                }
                override fun onProgress(status: Int, info: String?) = Unit
            }
            return if (favorites.isFavorite(host.finAppConfig.userId, host.appId) == true) {
                Item(R.id.fin_applet_more_menu_favorite, R.string.fin_applet_more_menu_cancel_favorite) { favorites.removeFavorite(host, answer) }
            } else {
                Item(R.id.fin_applet_more_menu_favorite, R.string.fin_applet_more_menu_favorite) { favorites.addFavorite(host, answer) }
            }
        }
    }
}
