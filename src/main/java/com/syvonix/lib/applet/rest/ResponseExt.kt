package com.syvonix.lib.applet.rest

import com.syvonix.lib.applet.rest.model.ApiResponse
import retrofit2.Response

/** A store reply that succeeded: an HTTP success carrying a body. */
fun <T> Response<ApiResponse<T>>.isValidResponse(): Boolean = isSuccessful && body() != null
