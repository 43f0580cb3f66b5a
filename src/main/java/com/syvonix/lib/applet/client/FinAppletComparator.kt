package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.FinApplet

/** Orders used applets with the last used first. */
object FinAppletComparator : Comparator<FinApplet> {
    override fun compare(o1: FinApplet, o2: FinApplet): Int = o2.timeLastUsed.compareTo(o1.timeLastUsed)
}
