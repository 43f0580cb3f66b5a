/*
 * Holds a page's title and path, both defaulting to empty strings.
 */
package com.syvonix.lib.applet.page

data class PageReferrerInfo(
        var title: String = "",
        var pagePath: String = ""
)
