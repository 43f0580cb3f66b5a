/*
 * Pairs a netdiskID with a resourceID as one immutable value.
 */
package com.syvonix.lib.applet.netdisk

internal data class NetDiskOldUploadResponse(val netdiskID: String, val resourceID: String)
