/*
 * Frame layout that turns VISIBLE when a child implementing ICover is added and GONE once a
 * removal leaves it empty, both driven by the hierarchy-change listener set in init. Other
 * children never change its visibility.
 */
package com.syvonix.lib.applet.cover.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class AutoHideFrameLayout(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        // A ViewGroup keeps only one such listener, so setting another one later replaces this
        // auto-hide behavior.
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                onCoverAdded(child)
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                hideIfEmpty()
            }
        })
    }

    private fun onCoverAdded(child: View?) {
        if (child is ICover<*>) {
            visibility = View.VISIBLE
        }
    }

    private fun hideIfEmpty() {
        if (childCount < 1) {
            visibility = View.GONE
        }
    }
}
