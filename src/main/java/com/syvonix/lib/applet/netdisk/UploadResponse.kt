/*
 * Wraps a single id string as an immutable value.
 */
package com.syvonix.lib.applet.netdisk

internal data class UploadResponse(val id: String)
