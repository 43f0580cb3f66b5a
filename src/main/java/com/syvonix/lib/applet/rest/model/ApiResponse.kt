package com.syvonix.lib.applet.rest.model

/**
 * The store server's answer: errcode "OK" with data, or an errcode and error text; hashcode marks
 * the version of an applet's details.
 */
data class ApiResponse<T>(
    val data: T?,
    val errcode: String?,
    val error: String?,
    val hashcode: String? = null
)
