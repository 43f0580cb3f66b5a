package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.cert.DomainCheckResult
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * The result object an API hands to its callback: errMsg is "event:ok", or "event:fail" followed by
 * a space and the reason when one is given.
 */
fun apiOk(event: String): JSONObject = JSONObject().put("errMsg", "$event:ok")

fun apiFail(event: String, message: String? = null): JSONObject =
    JSONObject().put("errMsg", if (message.isNullOrEmpty()) "$event:fail" else "$event:fail $message")

fun apiOkString(event: String): String = apiOk(event).toString()

fun apiFailString(event: String, message: String? = null): String = apiFail(event, message).toString()

fun apiCancelString(event: String): String = JSONObject().put("errMsg", "$event:cancel").toString()

/**
 * A success that also carries errno 0, for the APIs whose callers read the error number.
 */
fun apiOkWithErrNumber(event: String): JSONObject = apiOk(event).put("errno", 0)

/**
 * A result whose errMsg is the message as it stands.
 */
fun apiMsg(message: String): JSONObject = JSONObject().put("errMsg", message)

fun unauthorizedMsg(event: String, permissions: Array<String>): String =
    "$event:fail unauthorized, permissions denied: ${permissions.joinToString(",")}"

fun disableAuthorizedMsg(event: String): String = "$event:fail system permission denied"

/**
 * Fails the call under its own event name.
 */
fun ICallback.fail(errMsg: String = "") {
    onFail(apiFail(event.name, errMsg))
}

/**
 * A cancelled call answered as a failure.
 */
fun ICallback.cancelAsFail() {
    onFail(apiFail(event.name, "cancel"))
}

/**
 * The user refused the scope the API needs.
 */
fun ICallback.authDeny(event: String) {
    onFail(apiFail(event, "auth deny"))
}

/**
 * The user refused the Android permissions the API needs.
 */
fun ICallback.unauthorized(event: String, permissions: Array<String>) {
    onFail(JSONObject().put("errMsg", unauthorizedMsg(event, permissions)))
}

/**
 * The Android permissions the API needs were refused for good ("don't ask again").
 */
fun ICallback.disableAuthorized(event: String) {
    onFail(JSONObject().put("errMsg", disableAuthorizedMsg(event)))
}

fun ICallback.disabled(event: String) {
    onFail(apiFail(event, "disabled"))
}

fun ICallback.invalidScope(event: String) {
    onFail(apiFail(event, "invalid scope"))
}

fun apiUnimplemented(callback: ICallback, event: String) {
    callback.onFail(apiFail(event, "unimplemented"))
}

fun forceCellularNetworkError(callback: ICallback) {
    callback.onFail(apiFail(callback.event.name, "force cellular network unavailable"))
}

/**
 * A URL whose scheme the API does not take.
 */
fun illegalDomain(callback: ICallback, url: String) {
    callback.onFail(apiFail(callback.event.name, "illegal url $url"))
}

/**
 * A URL refused by the applet's domain lists.
 */
fun illegalDomain(callback: ICallback, event: String, result: DomainCheckResult) {
    val reason = when (result) {
        DomainCheckResult.ILLEGAL_IN_BLACKLIST -> "url in blacklist"
        DomainCheckResult.ILLEGAL_PORT_EXCEEDS_LIMIT -> "url port exceeds limit"
        else -> "url not in domain list"
    }
    callback.onFail(apiFail(event, reason))
}

/**
 * A failure for a throwable: its message is the reason.
 */
fun apiFail(event: String, t: Throwable): JSONObject = apiFail(event, t.message)
