package com.syvonix.lib.applet.page.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.utils.ColorUtil

/**
 * The applet's tab bar, from its app config's tabBar: one item a tab page, in the tabBar's
 * colours; tapping an item switches to its page. The tab bar APIs change its items' texts, icons
 * and badges (a text, or a red dot when the badge is empty) and its colours and top border.
 */
@SuppressLint("ViewConstructor")
class TabBar(context: Context, private val appConfig: AppConfig) : LinearLayout(context) {

    private val tabBar = appConfig.getTabBar()
    private var color = parse(tabBar.optString("color"), Color.GRAY)
    private var selectedColor = parse(tabBar.optString("selectedColor"), Color.BLACK)
    private var borderColor = borderColorOf(tabBar.optString("borderStyle"))
    private val borderPaint = Paint()
    private val items = ArrayList<TextView>()
    private val badges = ArrayList<TextView>()
    private val icons = ArrayList<Pair<String, String>>()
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
                setOnClickListener {
                    select(items.indexOf(this))
                    PageManager.activeCallback?.onAppRoute("switchTab", pagePath)
                }
            }
            val badge = TextView(context).apply {
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                gravity = Gravity.CENTER
                background = GradientDrawable().apply { setColor(Color.RED); cornerRadius = 100f }
                visibility = GONE
            }
            items.add(textView)
            badges.add(badge)
            icons.add(item.optString("iconPath") to item.optString("selectedIconPath"))
            addView(FrameLayout(context).apply {
                addView(textView, FrameLayout.LayoutParams(-1, -1))
                addView(badge, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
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

    /** The badge's text; null hides it. */
    fun setBadge(index: Int, text: String?) {
        val badge = badges.getOrNull(index) ?: return
        badge.text = text.orEmpty()
        badge.minWidth = 0
        badge.visibility = if (text == null) GONE else VISIBLE
    }

    /** A red dot is a badge with no text. */
    fun setRedDot(index: Int, visible: Boolean) {
        val badge = badges.getOrNull(index) ?: return
        badge.text = ""
        badge.minWidth = (8 * resources.displayMetrics.density).toInt()
        badge.minHeight = badge.minWidth
        badge.visibility = if (visible) VISIBLE else GONE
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

    fun setItem(index: Int, text: String?, iconPath: String, selectedIconPath: String) {
        val item = items.getOrNull(index) ?: return
        if (text != null) item.text = text
        val (icon, selectedIcon) = icons[index]
        icons[index] = iconPath.ifEmpty { icon } to selectedIconPath.ifEmpty { selectedIcon }
        select(selected)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        borderPaint.color = borderColor
        canvas.drawRect(0f, 0f, width.toFloat(), resources.displayMetrics.density, borderPaint)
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
