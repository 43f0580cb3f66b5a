package com.syvonix.lib.applet.page.view.refreshlayout

/**
 * The view above a page that the pull-down gesture reveals, told of each step of a refresh.
 */
interface RefreshHeader {
    fun getStartDelay(): Long

    fun getEndDelay(): Long

    fun getHeaderHeight(): Int

    fun getMaxDragHeight(): Int

    fun onRefresh(refreshLayout: FinRefreshLayout)

    fun onReset(refreshLayout: FinRefreshLayout)

    fun onPrepare(refreshLayout: FinRefreshLayout)

    fun onComplete(refreshLayout: FinRefreshLayout, complete: Boolean)

    fun onScroll(refreshLayout: FinRefreshLayout, position: Int, percent: Float, refreshing: Boolean)
}
