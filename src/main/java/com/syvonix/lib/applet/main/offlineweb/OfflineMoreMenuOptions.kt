/*
 * Supplies the offline web page's more-menu listener, with icon resource 0 and a blank title and
 * description.
 */
package com.syvonix.lib.applet.main.offlineweb

import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu

/**
 * 离线网页更多菜单的空选项
 */
class OfflineMoreMenuOptions : AbsMoreMenu.MoreMenuListener {
    override fun getIconRes(): Int = 0
    override fun getTitle(): String = ""
    override fun getDescription(): String = ""
}
