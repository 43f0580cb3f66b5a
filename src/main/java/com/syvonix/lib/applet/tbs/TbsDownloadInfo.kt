package com.syvonix.lib.applet.tbs

/**
 * What TbsCoreManager keeps of the last downloaded X5 core: its address and the server's ETag.
 */
data class TbsDownloadInfo(val url: String, val etag: String?)
