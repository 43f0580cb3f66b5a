package com.syvonix.lib.applet.page.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.utils.ColorUtil

/**
 * The applet's tab bar, from its app config's tabBar: one item a tab page, in the tabBar's
 * colours; tapping an item switches to its page.
 */
@SuppressLint("ViewConstructor")
class TabBar(context: Context, appConfig: AppConfig) : LinearLayout(context) {

    private val tabBar = appConfig.getTabBar()
    private val color = parse(tabBar.optString("color"), Color.GRAY)
    private val selectedColor = parse(tabBar.optString("selectedColor"), Color.BLACK)
    private val items = ArrayList<TextView>()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = (TAB_BAR_HEIGHT_DP * resources.displayMetrics.density).toInt()
        setBackgroundColor(parse(tabBar.optString("backgroundColor"), Color.WHITE))
        val list = appConfig.getTabBarList()
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            val pagePath = item.optString("pagePath")
            val textView = TextView(context).apply {
                text = item.optString("text")
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setOnClickListener {
                    select(items.indexOf(this))
                    PageManager.activeCallback?.onAppRoute("switchTab", pagePath)
                }
            }
            items.add(textView)
            addView(textView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        select(0)
    }

    private fun select(index: Int) {
        items.forEachIndexed { i, item -> item.setTextColor(if (i == index) selectedColor else color) }
    }

    private fun parse(value: String, default: Int): Int = if (value.isEmpty()) default else ColorUtil.parseColor(value)

    private companion object {
        const val TAB_BAR_HEIGHT_DP = 50
    }
}
