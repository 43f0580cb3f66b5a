package com.syvonix.lib.applet.page.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.utils.ColorUtil

/**
 * The applet's tab bar, from its app config's tabBar: one item a tab page, in the tabBar's
 * colours; tapping an item switches to its page, and the item of the tab page shown is lit. The
 * tab bar APIs change its items' texts, icons and badges (a text, or a red dot) and its colours
 * and top border; badges are drawn over the items.
 */
@SuppressLint("ViewConstructor")
class TabBar(context: Context, private val appConfig: AppConfig) : LinearLayout(context) {

    private val tabBar = appConfig.getTabBar()
    private var color = parse(tabBar.optString("color"), Color.GRAY)
    private var selectedColor = parse(tabBar.optString("selectedColor"), Color.BLACK)
    private var borderColor = borderColorOf(tabBar.optString("borderStyle"))
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val items = ArrayList<TextView>()
    private val icons = ArrayList<Pair<String, String>>()
    private val pageKeys = ArrayList<String>()

    /** Each item's badge: its text, "" for a red dot; no entry, no badge. */
    private val badges = HashMap<Int, String>()
    private var selected = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = (TAB_BAR_HEIGHT_DP * resources.displayMetrics.density).toInt()
        setWillNotDraw(false)
        setBackgroundColor(parse(tabBar.optString("backgroundColor"), Color.WHITE))
        val list = appConfig.getTabBarList()
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            val pagePath = item.optString("pagePath")
            val textView = TextView(context).apply {
                text = item.optString("text")
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setOnClickListener { PageManager.activeCallback?.onAppRoute("switchTab", pagePath) }
            }
            items.add(textView)
            pageKeys.add(appConfig.pageKey(pagePath))
            icons.add(item.optString("iconPath") to item.optString("selectedIconPath"))
            addView(textView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        select(0)
    }

    private fun select(index: Int) {
        selected = index
        items.forEachIndexed { i, item ->
            item.setTextColor(if (i == index) selectedColor else color)
            val (icon, selectedIcon) = icons[i]
            val path = if (i == index && selectedIcon.isNotEmpty()) selectedIcon else icon
            val bitmap = if (path.isEmpty()) null else BitmapFactory.decodeFile(
                java.io.File(appConfig.getMiniAppSourcePath(context), path.removePrefix("/")).absolutePath
            )
            item.setCompoundDrawablesWithIntrinsicBounds(null, bitmap?.let { BitmapDrawable(resources, it) }, null, null)
        }
    }

    /** Lights the item of the tab page shown, however it was shown (a tap, switchTab, navigateBack). */
    fun selectPage(pagePath: String) {
        pageKeys.indexOf(appConfig.pageKey(pagePath)).takeIf { it >= 0 }?.let { select(it) }
    }

    /** The item's badge text ("" for a red dot); null when it shows none. */
    fun getBadge(index: Int): String? = badges[index]

    /** A null text removes the badge. */
    fun setBadge(index: Int, text: String?) {
        if (index >= items.size) return
        if (text == null) badges.remove(index) else badges[index] = text
        invalidate()
    }

    /** A red dot is a badge with no text; hiding it removes only a dot, not a text badge. */
    fun setRedDot(index: Int, visible: Boolean) {
        if (index >= items.size) return
        if (visible) badges[index] = "" else if (badges[index] == "") badges.remove(index)
        invalidate()
    }

    /** An empty value keeps the current one. */
    fun setStyle(color: String, selectedColor: String, backgroundColor: String, borderStyle: String) {
        this.color = parse(color, this.color)
        this.selectedColor = parse(selectedColor, this.selectedColor)
        if (backgroundColor.isNotEmpty()) setBackgroundColor(ColorUtil.parseColor(backgroundColor))
        if (borderStyle.isNotEmpty()) borderColor = borderColorOf(borderStyle)
        select(selected)
        invalidate()
    }

    /** A null text keeps the item's text, an empty icon path its icon. */
    fun setItem(index: Int, text: String?, iconPath: String, selectedIconPath: String) {
        val item = items.getOrNull(index) ?: return
        if (text != null) item.text = text
        val (icon, selectedIcon) = icons[index]
        icons[index] = iconPath.ifEmpty { icon } to selectedIconPath.ifEmpty { selectedIcon }
        select(selected)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val density = resources.displayMetrics.density
        paint.color = borderColor
        canvas.drawRect(0f, 0f, width.toFloat(), density, paint)
        badges.forEach { (index, text) ->
            val item = items.getOrNull(index) ?: return@forEach
            val x = item.left + item.width / 2f + 12 * density
            val y = 8 * density
            paint.color = Color.RED
            if (text.isEmpty()) {
                canvas.drawCircle(x, y, 4 * density, paint)
            } else {
                paint.textSize = 10 * density
                val half = maxOf(paint.measureText(text) / 2 + 4 * density, 7 * density)
                canvas.drawRoundRect(x - half, y - 7 * density, x + half, y + 7 * density, 7 * density, 7 * density, paint)
                paint.color = Color.WHITE
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText(text, x, y + 3.5f * density, paint)
            }
        }
    }

    private fun borderColorOf(style: String): Int = when (style) {
        "white" -> Color.WHITE
        "", "black" -> Color.BLACK
        else -> ColorUtil.parseColor(style)
    }

    private fun parse(value: String, default: Int): Int = if (value.isEmpty()) default else ColorUtil.parseColor(value)

    private companion object {
        const val TAB_BAR_HEIGHT_DP = 50
    }
}
