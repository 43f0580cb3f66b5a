/*
 * Pairs an originId with a path as one immutable value.
 */
package com.syvonix.lib.applet.netdisk

internal data class NetDiskUploadResponse(val originId: String, val path: String)
